package com.telvifen.ui.control

import java.awt.Dimension

/** The Swing part of [CSlidableInt]: a [JSlidableField] for integers. */
class JSlidableFieldInt(mouseDragScale: Float) : JSlidableField(mouseDragScale) {
    override val isInteger: Boolean get() = true

    /** 推奨サイズ: [width] x [height] px; a size of 0 keeps the current one in that direction. */
    fun a(width: Int, height: Int) {
        // For example, a(0, 24) keeps the preferred width and sets the height to 24.
        preferredSize = sized(preferredSize, width, height)
    }

    /** 最小サイズ: [width] x [height] px; a size of 0 keeps the current one in that direction. */
    fun b(width: Int, height: Int) {
        minimumSize = sized(minimumSize, width, height)
    }

    /**
     * Zero or a negative size keeps the current one in that direction.
     */
    private fun sized(d: Dimension, width: Int, height: Int) =
        Dimension(if (width > 0) width else d.width, if (height > 0) height else d.height)
}
