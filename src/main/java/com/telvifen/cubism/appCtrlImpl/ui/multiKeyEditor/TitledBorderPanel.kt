/*
 * Limits the panel's tooltip to the title area when its border is a TitledBorder. With any other
 * border, the standard Swing tooltip lookup is used.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import java.awt.Rectangle
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.border.TitledBorder

class TitledBorderPanel internal constructor() : JPanel() {
    override fun getToolTipText(event: MouseEvent): String? {
        val border = border
        if (border is TitledBorder) {
            val metrics = getFontMetrics(border.titleFont)
            // The hit box starts at the panel's top-left corner, is one font line high and is 20
            // pixels wider than the title text; for example, a 100-pixel title gives a box 120
            // pixels wide.
            val textWidth = metrics.stringWidth(border.title) + 20
            val rect = Rectangle(0, 0, textWidth, metrics.height)
            // Tooltip only over the border title
            return if (rect.contains(event.point)) super.getToolTipText() else null
        }
        return super.getToolTipText(event)
    }
}
