package jp.telvifen.cubism.ui.theme;

import javax.swing.UIManager;

/**
 * The UI theme in use: whether the look and feel is a dark one.
 */
public class ThemeSettings
{
	/** True when the current look and feel paints light text on a dark background. */
	public boolean isDark()
	{
		java.awt.Color bg = UIManager.getColor("Panel.background");
		// Weighted brightness on a 0..255 scale. Mid-gray (128, 128, 128) gives exactly 128, which
		// is not dark. When no color is set, the theme counts as light.
		return bg != null && (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000 < 128;
	}
}
