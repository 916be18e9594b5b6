package unnamed;

/**
 * A menu's rows and the selection in it. The canvas draws it (Assets.drawMenuItems) from the
 * layout given to the constructor.
 */
public final class ListMenu
{
	/** Top of the rows, the height they may take, and the distance from one row to the next. */
	public int topY;
	public int height;
	public int pitch;
	public int gap;

	/** Font ids (DisplayUtil) of the selected row and of the others. */
	public int highlightFont;
	public int font;

	public String items[];
	public boolean checked[];
	public int itemCount;
	public int selected;

	public ListMenu(int topY, int height, int pitch, int gap, int highlightFont, int font, int capacity)
	{
		this.topY = topY;
		this.height = height;
		this.pitch = pitch;
		this.gap = gap;
		this.highlightFont = highlightFont;
		this.font = font;
		items = new String[capacity];
		checked = new boolean[capacity];
	}

	public void add(String item, boolean check)
	{
		items[itemCount] = item;
		checked[itemCount] = check;
		itemCount++;
	}

	public int getSelected()
	{
		return selected;
	}

	/** Moves to the row above; from the first row to the last. */
	public void moveUp()
	{
		if (--selected < 0)
			selected = itemCount - 1;
	}

	/** Moves to the row below; from the last row to the first. */
	public void moveDown()
	{
		if (++selected >= itemCount)
			selected = 0;
	}
}
