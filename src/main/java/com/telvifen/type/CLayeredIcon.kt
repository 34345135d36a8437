package com.telvifen.type

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/**
 * An icon of a fixed size made of several icons drawn over each other, the first added at the
 * bottom.
 */
class CLayeredIcon(private val width: Int, private val height: Int) : CIcon() {

    private class Layer(val icon: CIcon, val x: Int, val y: Int)

    private val layers = ArrayList<Layer>()

    init {
        /**
         * Width and height stay fixed at construction and do not grow with added layers.
         */
        jIcon = object : Icon {
            override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
                // Layers are painted in insertion order, so later ones cover earlier ones. Offsets
                // are relative to the icon's own x, y.
                for (layer in layers) {
                    layer.icon.jIcon.paintIcon(c, g, x + layer.x, y + layer.y)
                }
            }

            override fun getIconWidth(): Int = width

            override fun getIconHeight(): Int = height
        }
    }

    /** Adds [icon] on top, its top-left corner at x, y. */
    fun addIcon(icon: CIcon, x: Int, y: Int) {
        layers.add(Layer(icon, x, y))
    }
}
