package jp.telvifen.euclid.prototype;

/**
 * Switches for the prototype renderers, set while trying out looks.
 */
public class RenderFlags
{
	/** When true, the toon drawers use the colors and line width of ToonColors instead of their own. */
	public static boolean overrideToonColors = false;
}
