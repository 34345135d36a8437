/*
 * Wraps a ClippingMaskPool that it keeps privately and exposes a fixed limit value of 50.
 */
package com.telvifen.uibuilder

class LayoutConfig(private val source: ClippingMaskPool) {

    val limit = 50

    companion object
}
