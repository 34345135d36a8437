package jp.lanlanex.graphics

import java.awt.image.BufferedImage

/**
 * Blur of an image in place.
 */
object ImageFilter {
    val instance get() = this

    /**
     * Box-blurs every channel (alpha included) of an INT_ARGB image with a window of
     * (2 * radius + 1) pixels, horizontally then vertically.
     */
    fun filter(image: BufferedImage, radius: Int) {
        if (radius <= 0) return
        val w = image.width
        val h = image.height
        // The backing array, so the blur writes straight into the image. An image not packed in
        // ints throws ClassCastException.
        val pixels = ImageTools.intPixels(image)
        val tmp = IntArray(pixels.size)
        blur(pixels, tmp, w, h, radius, 1, w)
        // The second pass swaps the roles to walk columns and writes back into the image's own
        // array.
        blur(tmp, pixels, h, w, radius, w, 1)
    }

    /**
     * Blurs [lines] lines of [length] pixels; [step] is the distance of neighbours on a line and
     * [lineStep] the distance of line starts.
     */
    private fun blur(src: IntArray, dst: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        for (line in 0 until lines) {
            val base = line * lineStep
            for (i in 0 until length) {
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                var n = 0
                // Near the edges the window is cut, not padded: radius 2 at i = 0 averages 3
                // pixels, so n is never 0.
                for (k in maxOf(0, i - radius)..minOf(length - 1, i + radius)) {
                    val p = src[base + k * step]
                    a += p ushr 24
                    r += (p shr 16) and 0xff
                    g += (p shr 8) and 0xff
                    b += p and 0xff
                    n++
                }
                dst[base + i * step] = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}
