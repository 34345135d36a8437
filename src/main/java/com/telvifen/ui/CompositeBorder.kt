/*
 * Builds one Swing Border from optional margin, border and padding layers and delegates painting,
 * insets and opacity to it. The layers nest from outside in as margin, then the explicit border
 * or, when that is null, the Swing-supplied one, then padding. When every layer is null the result
 * is an empty border with zero insets.
 */
package com.telvifen.ui

import java.awt.Component
import java.awt.Graphics
import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder

class CompositeBorder(
        private val margin: Border?,
        private val padding: Border?,
        private val border: Border?,
        swingBorder: Border?
) : Border {
    private val swing: Border?
    private val effective: Border

    init {
        // Taking only the Swing layer of a CompositeBorder passed in keeps composites from nesting
        // inside one another.
        this.swing = if (swingBorder is CompositeBorder) swingBorder.swing else swingBorder
        val b = border ?: swing
        // CompoundBorder takes the outer border first, so with all three present this is
        // CompoundBorder(CompoundBorder(margin, b), padding).
        val b2 = combine(combine(margin, b), padding)
        this.effective = b2 ?: EmptyBorder(0, 0, 0, 0)
    }

    override fun isBorderOpaque(): Boolean {
        return effective.isBorderOpaque
    }

    override fun paintBorder(c: Component?, g: Graphics?, x: Int, y: Int, width: Int, height: Int) {
        effective.paintBorder(c, g, x, y, width, height)
    }

    override fun getBorderInsets(c: Component?): Insets {
        return effective.getBorderInsets(c)
    }

    companion object {

        fun create(margin: Border?, padding: Border?, border: Border?, swing: Border?): CompositeBorder? {
            if (margin == null && padding == null && border == null && swing == null) {
                return null
            }

            return CompositeBorder(margin, padding, border, swing)
        }

        /**
         * Null operands drop out: two borders nest with a outside b, a single one is returned
         * unchanged, and none gives null.
         */
        private fun combine(a: Border?, b: Border?): Border? {
            when {
                a != null && b != null -> return CompoundBorder(a, b)
                a != null -> return a

                b != null -> return b

                else -> return null

            }
        }
    }
}
