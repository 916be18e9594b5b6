package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text on the Graphics of the current paint (StartupScreen.g) in the font a font id picks
 * (DisplayUtil).
 */
public final class TextUtil
{
	/**
	 * The anchor may hold VCENTER, which lcdui text drawing does not take: the text is then moved
	 * up by half its height and drawn from its top.
	 */
	public static void drawText(String text, int x, int y, int anchor, int font)
	{
		Graphics g = StartupScreen.g;

		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= DisplayUtil.getFontHeight(font) / 2;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}

		g.setFont(DisplayUtil.getFont(font));
		// The highlighted row and the flashing hint are red, other text is dark.
		g.setColor(font == 41 || font == 33 ? 0xFF0000 : 0x034F58);
		g.drawString(text, x, y, anchor);
	}

	public static int getTextWidth(String text, int font)
	{
		return DisplayUtil.getFont(font).stringWidth(text);
	}
}
