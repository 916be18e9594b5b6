package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of text: "|" starts a new line and long lines wrap at the box width. When the text is
 * taller than the box, a scrollable panel moves by scroll (the player's keys); any other panel
 * moves by itself, one line every few update calls.
 */
public final class MessagePanel
{
	/** update calls between two lines of a panel that moves by itself. */
	private static final int TICKS_PER_LINE = 10;

	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final boolean scrollable;

	private int font;
	private int lineGap;
	private String lines[];

	/** Background colour, -1 for none, and text colour. */
	private int background = -1;
	private int foreground;

	/** First line shown. */
	private int top;
	private int ticks;

	public MessagePanel(int x, int y, int width, int height, boolean scrollable)
	{
		this(x, y, width, height, scrollable, 3);
	}

	public MessagePanel(int x, int y, int width, int height, boolean scrollable, int font)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.scrollable = scrollable;
		this.font = font;
	}

	/**
	 * Sets the text, with lineGap pixels between lines; font is a font id for it, -1 keeps the
	 * panel's font.
	 */
	public void setText(String text, int lineGap, int font)
	{
		if (font != -1)
			this.font = font;

		this.lineGap = lineGap;
		top = 0;
		ticks = 0;

		Font f = DisplayUtil.getFont(this.font);
		Vector wrapped = new Vector();
		int start = 0;

		while (start <= text.length())
		{
			int end = text.indexOf('|', start);

			if (end < 0)
				end = text.length();

			wrap(text.substring(start, end), f, wrapped);
			start = end + 1;
		}

		lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
	}

	/** Breaks one line at spaces into pieces no wider than the panel (a longer word stays whole). */
	private void wrap(String line, Font f, Vector out)
	{
		while (f.stringWidth(line) > width)
		{
			int cut = line.lastIndexOf(' ');

			while (cut > 0 && f.stringWidth(line.substring(0, cut)) > width)
				cut = line.lastIndexOf(' ', cut - 1);

			if (cut <= 0)
				cut = line.indexOf(' ');

			if (cut <= 0)
				break;

			out.addElement(line.substring(0, cut));
			line = line.substring(cut + 1);
		}

		out.addElement(line);
	}

	public void setColors(int background, int foreground)
	{
		this.background = background;
		this.foreground = foreground;
	}

	private int lineHeight()
	{
		return DisplayUtil.getFontHeight(font) + lineGap;
	}

	/** Lines that fit in the panel, at least one. */
	private int visibleLines()
	{
		int n = (height + lineGap) / lineHeight();
		return n < 1 ? 1 : n;
	}

	/** Moves the text by dir lines (-1 up, 1 down) while there is more to see that way. */
	public void scroll(int dir)
	{
		if (!scrollable || lines == null)
			return;

		top += dir;

		if (top > lines.length - visibleLines())
			top = lines.length - visibleLines();

		if (top < 0)
			top = 0;
	}

	/** One game tick: a panel that moves by itself steps its text, back to the start after the end. */
	public void update()
	{
		if (scrollable || lines == null || lines.length <= visibleLines())
			return;

		if (++ticks >= TICKS_PER_LINE)
		{
			ticks = 0;

			if (++top > lines.length - visibleLines())
				top = 0;
		}
	}

	/**
	 * Draws the panel. anchor places the text in it: HCENTER centres each line, RIGHT aligns it
	 * right, otherwise left; VCENTER centres the lines shown, otherwise they start at the top.
	 */
	public void paint(Graphics g, int anchor)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		g.clipRect(x, y, width, height);

		if (background != -1)
		{
			g.setColor(background);
			g.fillRect(x, y, width, height);
		}

		if (lines != null)
		{
			int shown = visibleLines();

			if (shown > lines.length - top)
				shown = lines.length - top;

			int lx = x;
			int textAnchor = Graphics.TOP | Graphics.LEFT;

			if ((anchor & Graphics.HCENTER) != 0)
			{
				lx = x + width / 2;
				textAnchor = Graphics.TOP | Graphics.HCENTER;
			}
			else if ((anchor & Graphics.RIGHT) != 0)
			{
				lx = x + width;
				textAnchor = Graphics.TOP | Graphics.RIGHT;
			}

			int ly = y;

			if ((anchor & Graphics.VCENTER) != 0)
				ly = y + (height - (shown * lineHeight() - lineGap)) / 2;

			g.setFont(DisplayUtil.getFont(font));
			g.setColor(foreground);

			for (int i = 0; i < shown; i++)
				g.drawString(lines[top + i], lx, ly + i * lineHeight(), textAnchor);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}
}
