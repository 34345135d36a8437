/*
 * FlatLaf dark look and feel named CubismDarkTheme; setup makes a new instance current and reports
 * success, and installLafInfo registers it with Swing's installed list.
 */
package com.telvifen.ui.FlatLaF.CubismDarkTheme;

import com.formdev.flatlaf.FlatDarkLaf;
import com.telvifen.serialize.DontObfuscate;

@DontObfuscate
@SuppressWarnings("serial")
public class CubismDarkTheme extends FlatDarkLaf {
    public static final String NAME = "CubismDarkTheme";

    public static boolean setup() {
        return setup( new CubismDarkTheme() );
    }

    public static void installLafInfo() {
        installLafInfo( NAME, CubismDarkTheme.class );
    }

    @Override
    public String getName() {
        return NAME;
    }
}
