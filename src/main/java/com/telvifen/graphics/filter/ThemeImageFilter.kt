package com.telvifen.graphics.filter

import java.awt.image.RGBImageFilter

/**
 * Adapts icon images to a colour theme: shifts brightness, scales contrast around mid-grey and
 * scales opacity, keeping the hue.
 */
class ThemeImageFilter(private val parameter: Parameter) : RGBImageFilter() {

    /**
     * @param brightness -100..100, added in percent of full scale
     * @param contrast -100..100, percent change of the distance from mid-grey
     * @param alpha 0..100, percent of the original opacity
     */
    data class Parameter(val brightness: Int = 0, val contrast: Int = 0, val alpha: Int = 100)

    init {
        /**
         * The result depends only on the colour, not on x or y, so palette entries can be filtered
         * directly.
         */
        canFilterIndexColorModel = true
    }

    override fun filterRGB(x: Int, y: Int, rgb: Int): Int {
        // Alpha is only scaled, never shifted; for example, 200 at alpha 50 gives 100.
        val a = (rgb ushr 24) * parameter.alpha / 100
        val r = adjust((rgb shr 16) and 0xff)
        val g = adjust((rgb shr 8) and 0xff)
        val b = adjust(rgb and 0xff)
        return (a.coerceIn(0, 255) shl 24) or (r shl 16) or (g shl 8) or b
    }

    private fun adjust(c: Int): Int {
        // Example: c 200 with contrast 50 gives 72*150/100+128 = 236; brightness 10 then adds 25,
        // and 261 clamps to 255.
        val contrasted = (c - 128) * (100 + parameter.contrast) / 100 + 128
        return (contrasted + parameter.brightness * 255 / 100).coerceIn(0, 255)
    }
}
