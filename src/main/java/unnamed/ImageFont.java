package unnamed;

/**
 * XMain keeps one instance of this class. The game draws its text with the phone's own fonts
 * (DisplayUtil, TextUtil), so it holds nothing.
 */
public final class ImageFont
{
}
