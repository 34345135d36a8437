/*
 * Check-box menu item UI that paints the accelerator through an AcceleratorPainter on top of the
 * standard painting, and stores a highlight flag set through Highlightable.
 */
package com.telvifen.ui.swingImpl

import com.formdev.flatlaf.ui.FlatCheckBoxMenuItemUI
import java.awt.Graphics
import javax.swing.JComponent

class CheckBoxMenuItemUIEx : FlatCheckBoxMenuItemUI(), Highlightable {
    private var painter: AcceleratorPainter? = null
    private var highlighted = false
    private val mouseListener = lazy { mouseInputListener }

    override fun paint(g: Graphics?, c: JComponent?) {
        super.paint(g, c)
        painter?.paintAccelerator(g, c)
    }


    override fun installDefaults() {
        super.installDefaults()
        // Built after super.installDefaults so the arrow icon, accelerator font and colors are
        // already loaded.
        this.painter = AcceleratorPainter(
            menuItem,
            this.arrowIcon,
            this.acceleratorFont,
            this.acceleratorForeground,
            this.acceleratorSelectionForeground,
            this.disabledForeground
        )
    }

    override fun uninstallDefaults() {
        // Cleared first so paint adds nothing once the defaults are removed.
        this.painter = null
        super.uninstallDefaults()
    }


    override fun setHighlighted(b: Boolean) {
        highlighted = b
    }
}
