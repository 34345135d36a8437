package jp.lanlanex.util;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * Fonts of the look and feel in other sizes.
 */
public class FontUtil
{
	/** The look and feel's label font at the given point size. */
	public static Font getFont(int size)
	{
		Font f = UIManager.getFont("Label.font");
		// deriveFont takes a float here; an int argument would pick the style overload instead.
		return f == null ? new Font(Font.DIALOG, Font.PLAIN, size) : f.deriveFont((float) size);
	}
}
