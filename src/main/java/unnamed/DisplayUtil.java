package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The display resources of the current language: the fonts text is drawn with.
 */
public final class DisplayUtil
{
	private static Font plain;
	private static Font bold;
	private static Font large;
	private static Font small;

	static
	{
		loadResources(DisplayUtil.class);
	}

	/**
	 * Sets up the fonts. StartupScreen calls it whenever a language's texts are loaded.
	 */
	public static void loadResources(Class owner)
	{
		plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		large = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Text is drawn with the phone's own fonts. A font id picks one of them: 38 and 39 (titles,
	 * fanfare) large bold; 13, 33 and 41 (score banner, flashing hint, highlighted row) medium
	 * bold; 30 (track marks) small; every other id (-1, 0, 3, 20, 26, 32, 40, 42) medium plain.
	 */
	public static Font getFont(int font)
	{
		switch (font)
		{
			case 38: case 39: return large;
			case 13: case 33: case 41: return bold;
			case 30: return small;
			default: return plain;
		}
	}

	public static int getFontHeight(int font)
	{
		return getFont(font).getHeight();
	}
}
