/*
 * Label UI that paints through the Graphics2D from FlatLaFUiUtils.createInterpolatedGraphics.
 * createUI uses FlatLaf's canUseSharedUI test to choose between a shared instance and one per
 * component.
 */
package com.telvifen.ui.FlatLaF.ui;

import com.formdev.flatlaf.ui.FlatLabelUI;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.telvifen.serialize.DontObfuscate;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

@DontObfuscate
public class FlatLabelUIForLinearFilter extends FlatLabelUI {

    public static ComponentUI createUI( JComponent c ) {
        return FlatUIUtils.canUseSharedUI( c ) ?
            FlatUIUtils.createSharedUI( FlatLabelUIForLinearFilter.class, () -> new FlatLabelUIForLinearFilter(true) ) :
            new FlatLabelUIForLinearFilter(false);
    }

    protected FlatLabelUIForLinearFilter( boolean shared ) {
        super( shared );
    }

    @Override
    public void paint( Graphics g, JComponent c ) {
        Graphics2D g2 = FlatLaFUiUtils.INSTANCE.createInterpolatedGraphics( g );
        // The finally block disposes the Graphics2D even if painting throws, while the caller
        // keeps ownership of g.
        try {
            super.paint( g2, c );
        } finally {
            g2.dispose();
        }
    }
}
