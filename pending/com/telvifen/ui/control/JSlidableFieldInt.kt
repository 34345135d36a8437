package com.telvifen.ui.control

/** The Swing part of [CSlidableInt]: a [JSlidableField] for integers. */
class JSlidableFieldInt(mouseDragScale: Float) : JSlidableField(mouseDragScale) {
    override val isInteger: Boolean get() = true
}
