/*
 * FlatLaf light look and feel named CubismLightTheme; setup makes a new instance current and
 * reports success, and installLafInfo registers it with Swing's installed list.
 */
package com.telvifen.ui.FlatLaF.CubismLightTheme;

import com.formdev.flatlaf.FlatLightLaf;
import com.telvifen.serialize.DontObfuscate;

@DontObfuscate
@SuppressWarnings("serial")
public class CubismLightTheme extends FlatLightLaf {
	
	public static final String NAME = "CubismLightTheme";
	
	public static boolean setup() {
		return setup( new CubismLightTheme() );
	}
	
	public static void installLafInfo() {
		installLafInfo( NAME, CubismLightTheme.class );
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
}
