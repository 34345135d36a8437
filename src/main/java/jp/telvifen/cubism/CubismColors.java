/*
 * Shared constants: a debug flag read once when the interface initializes, fixed LDColor values, a
 * theme settings instance and an AWT outline color. As interface fields they are implicitly public
 * static final, and implementers such as CubismSettings see them unqualified.
 */
package jp.telvifen.cubism;

import java.awt.Color;

import jp.telvifen.cubism.ui.theme.ThemeSettings;
import jp.telvifen.type_editor.LDColor;
import jp.lanlanex.util.DebugFlags;

public interface CubismColors {
	
	// コンフィグ
	boolean debugEnabled = DebugFlags.isDebugEnabled() ;
	
	LDColor darkGray = LDColor.DARK_GRAY ;
	LDColor lightGray = LDColor.LIGHT_GRAY ;
	
	LDColor translucentRed = new LDColor( 0x80ff0000) ;
	LDColor pinkHighlight = new LDColor( 0xffffb0b0) ;
	LDColor blueGray = new LDColor( 0xffb0b0ff) ;
	LDColor errorRed = LDColor.RED ;
	LDColor alertRed = LDColor.RED ;
	
	ThemeSettings uiTheme = new ThemeSettings() ;
	
	// アウトライン用の色
	public static final Color outlineColor = new Color( 0xfffffff5) ;
}
