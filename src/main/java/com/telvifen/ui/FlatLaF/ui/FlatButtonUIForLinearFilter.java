/*
 * Button UI that paints through the Graphics2D returned by
 * FlatLaFUiUtils.createInterpolatedGraphics instead of the one passed in. createUI hands out one
 * shared instance when FlatLaFUiUtils.useSharedUi allows it, and otherwise a new instance for the
 * component.
 */
package com.telvifen.ui.FlatLaF.ui;

import com.formdev.flatlaf.ui.FlatButtonUI;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.telvifen.serialize.DontObfuscate;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

@DontObfuscate
public class FlatButtonUIForLinearFilter extends FlatButtonUI {

    public static ComponentUI createUI(JComponent c) {
        return FlatLaFUiUtils.INSTANCE.useSharedUi( c ) ?
            FlatUIUtils.createSharedUI( FlatButtonUIForLinearFilter.class, () -> new FlatButtonUIForLinearFilter(true) ) :
            new FlatButtonUIForLinearFilter(false);
    }

    protected FlatButtonUIForLinearFilter(boolean shared) {
        super(shared);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = FlatLaFUiUtils.INSTANCE.createInterpolatedGraphics( g );
        // The finally block disposes the Graphics2D even if painting throws; the caller's g is not
        // disposed here.
        try {
            super.paint( g2, c );
        } finally {
            g2.dispose();
        }
    }
}
