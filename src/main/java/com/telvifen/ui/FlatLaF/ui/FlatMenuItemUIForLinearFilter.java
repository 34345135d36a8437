/*
 * Menu item UI that paints through the Graphics2D from FlatLaFUiUtils.createInterpolatedGraphics;
 * createUI builds a new instance for every component and never shares one.
 */
package com.telvifen.ui.FlatLaF.ui;

import com.formdev.flatlaf.ui.FlatMenuItemUI;
import com.telvifen.serialize.DontObfuscate;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

@DontObfuscate
public class FlatMenuItemUIForLinearFilter extends FlatMenuItemUI {

    public static ComponentUI createUI(JComponent c) {
        return new FlatMenuItemUIForLinearFilter();
    }

    protected FlatMenuItemUIForLinearFilter() {
        super();
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = FlatLaFUiUtils.INSTANCE.createInterpolatedGraphics( g );
        // The finally block disposes the Graphics2D even if painting throws, while the caller
        // keeps g.
        try {
            super.paint( g2, c );
        } finally {
            g2.dispose();
        }
    }
}
