package jp.telvifen.euclid.prototype.settings;

import jp.telvifen.type_editor.LDColor;

/**
 * The shared toon-shading colors and edge width, used by the toon drawers when
 * RenderFlags.overrideToonColors is on.
 */
public class ToonColors
{
	/**
	 * These are public mutable statics shared by every toon drawer. They take effect only while
	 * RenderFlags.overrideToonColors is true.
	 */
	public static LDColor mainColor = LDColor.WHITE;
	public static LDColor shadowColor = LDColor.GRAY;
	public static LDColor edgeColor = LDColor.BLACK;
	/** The edge width in view units (1.5 thousandths). */
	public static float lineWidth = 1.5f * 0.001f;
}
