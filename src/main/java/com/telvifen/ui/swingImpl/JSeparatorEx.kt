/*
 * Separator that paints its own stripe: a filled bar of configurable thickness, placed across the
 * component by stripeAligment and shortened at both ends by stripeMargin, drawn on a copy of the
 * Graphics. The default JSeparator painting runs only when that copy is not a Graphics2D, and the
 * preferred size passes through internal_getDimension.
 */
package com.telvifen.ui.swingImpl

import com.formdev.flatlaf.ui.FlatUIUtils
import com.formdev.flatlaf.util.UIScale
import com.telvifen.serialize.DontObfuscate
import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Rectangle2D
import javax.swing.JSeparator
import javax.swing.UIManager
import kotlin.math.max

@DontObfuscate
class JSeparatorEx: JSeparator, IUserPreferredSize {
    /**
     * 0 puts the stripe at the top or left edge and 1 at the bottom or right; values outside that
     * range are clamped.
     */
    var stripeAligment: Float = 0.5f
        set(value) { field = value.coerceIn(0f, 1f) }
    var stripeThickness: Int =
        try { UIManager.getInt("Separator.stripeWidth") }
        catch (_: Throwable) { 1 }
    /**
     * Fraction of the length cut from each end; clamped to 0.5, at which start and end meet and
     * nothing is drawn.
     */
    var stripeMargin: Float = 0.1f
        set(value) { field = value.coerceIn(0f, 0.5f) }

    constructor() : super()
    constructor(arg0: Int) : super(arg0)


    override var userPrefW: Int = -1
    override var userPrefH: Int = -1


    override fun getPreferredSize(): Dimension? {
        return internal_getDimension(super.getPreferredSize())
    }


    override fun paintComponent(g: Graphics?) {
        if (!paintStripe(g)) {
            super.paintComponent(g)
        }
    }

    private fun paintStripe(graphics: Graphics?): Boolean {
        // Scaled for the display and kept at least one pixel thick.
        val stripeWidth = max(UIScale.scale(this.stripeThickness.toFloat()), 1f)
        val width = width
        val height = height
        val g = graphics?.create()
        if (g !is Graphics2D) return false
        try {
            FlatUIUtils.setRenderingHints(g)
            g.color = foreground

            if (orientation == VERTICAL) {
                val x = kotlin.math.floor(((width - stripeWidth).toDouble() * this
                    .stripeAligment)).toFloat()
                val y1 = height * this.stripeMargin
                val y2 = height - y1
                if (y1 < y2) {
                    g.fill(Rectangle2D.Float(x, y1, stripeWidth, y2 - y1))
                }
            } else {
                // Example: height 10, stripe 2 and alignment 0.5 give y = floor(8 * 0.5) = 4;
                // width 200 with margin 0.1 fills x from 20 to 180.
                val y = kotlin.math.floor(((height - stripeWidth).toDouble() * this
                    .stripeAligment)).toFloat()
                val x1 = width * this.stripeMargin
                val x2 = width - x1
                if (x1 < x2) {
                    g.fill(Rectangle2D.Float(x1, y, x2 - x1, stripeWidth))
                }
            }
        }
        finally {
            g.dispose()
        }
        return true
    }
}
