package com.telvifen.ui.control

/** The Swing part of [CSlidableFloat]: a [JSlidableField] for real numbers. */
class JSlidableFieldFloat(mouseDragScale: Float) : JSlidableField(mouseDragScale) {
    /**
     * Values are clamped but never rounded, and drag steps apply in full, fractions included.
     */
    override val isInteger: Boolean get() = false
}
