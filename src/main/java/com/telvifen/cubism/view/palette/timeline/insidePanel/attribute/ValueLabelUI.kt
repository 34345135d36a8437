package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.plaf.basic.BasicLabelUI

/**
 * Look of the value label of a parameter row: its text on a rounded field in the colour of the
 * label (the colour of the attribute while it is selected).
 */
class ValueLabelUI : BasicLabelUI() {
    /**
     * Paints the background as a rounded field inset by one pixel instead of a full rectangle,
     * then the text over it.
     */
    override fun update(g: Graphics, c: JComponent) {
        val label = c as JLabel
        // A copy of the graphics keeps antialiasing and the fill colour out of the text painting.
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = label.background
        g2.fillRoundRect(1, 1, label.width - 2, label.height - 2, ARC, ARC)
        g2.dispose()
        paint(g, c)
    }

    private companion object {
        const val ARC = 6
    }
}
