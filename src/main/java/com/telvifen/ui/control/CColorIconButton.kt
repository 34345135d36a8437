/*
 * Draws an icon button whose paint hook fills a rounded rectangle in fillColor, taking the corner
 * arc from the look-and-feel's Button.arc setting, or 0 when it is unset.
 */
package com.telvifen.ui.control

import com.telvifen.type.CColor
import com.telvifen.type.CIcon
import com.telvifen.ui.FlatLaF.LafDefaults
import com.telvifen.ui.event.ActionEventWrapper
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

open class CColorIconButton : CIconButton {

    private val buttonArc: Int

    @Deprecated("#-#基本的に使わない、挙動は不正な可能性があります")
    constructor() {
        buttonArc = LafDefaults.getInt("Button.arc") ?: 0
    }

    constructor(icon: CIcon, f: ((ActionEventWrapper) -> Unit)? = null) : super(icon.jIcon, f) {
        buttonArc = LafDefaults.getInt("Button.arc") ?: 0
        this.setPaint {
            paintFillColor(it)
        }
    }

    var fillColor: CColor = CColor(0xffffff)
        set(value) {
            // A repaint is requested only when the new color differs by equals.
            if (!field.equals(value)) {
                repaint()
            }
            field = value
        }

    fun setPaint(event: ((Graphics?) -> Unit)?) {
        setPaintEvent(event)
    }


    protected fun paintFillColor(graphics: Graphics?) {
        if (graphics == null) {
            return
        }

        val clip = graphics.clipBounds

        (graphics as Graphics2D).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        graphics.color = fillColor.jColor
        // The fill spans the clip bounds from the origin; for example, a 40x24 clip with arc 8
        // gives fillRoundRect(0, 0, 40, 24, 8, 8).
        graphics.fillRoundRect(0, 0, clip.width, clip.height, buttonArc, buttonArc)
    }
}
