/*
 * Keeps a running mean of the red, green and blue channels of ARGB colors, fed either by the
 * one-color constructor or by add. distanceTo compares the rounded mean with a color by its
 * largest per-channel difference, and toRgb packs the rounded mean back into an opaque color.
 */
package com.telvifen.cubism.doc.modeling.ui.template.face

class ColorAverage() {

    var red = 0f
        private set
    var green = 0f
        private set
    var blue = 0f
        private set
    var count = 0

    constructor(argb: Int) : this() {
        red = (argb ushr 16 and 0xff).toFloat()
        green = (argb ushr 8 and 0xff).toFloat()
        blue = (argb and 0xff).toFloat()
        count++
    }

    fun add(argb: Int) {
        val r = argb ushr 16 and 0xff
        val g = argb ushr 8 and 0xff
        val b = argb and 0xff
        // Incremental mean: with red at 100 after one sample, adding 200 gives (100*1 + 200)/2 =
        // 150, and count becomes 2.
        red = (red * count + r * 1) / (count + 1)
        green = (green * count + g * 1) / (count + 1)
        blue = (blue * count + b * 1) / (count + 1)
        count++
    }

    fun distanceTo(r: Int, g: Int, b: Int): Int {
        // Each channel is rounded by adding 0.5 before truncating, and the distance is the largest
        // single-channel gap, e.g. mean (10,20,30) against (13,20,25) gives 5.
        return maxAbsDiff((red + .5).toInt(), (green + .5).toInt(), (blue + .5).toInt(), r, g, b)
    }

    fun toRgb(): Int {
        // Alpha is always 0xff; each rounded channel is masked to 8 bits before being shifted into
        // place.
        return (0xff shl 24).toInt() or ((red + .5).toInt() and 0xff shl 16) or ((green + .5).toInt() and 0xff shl 8) or ((blue + .5).toInt() and 0xff)
    }

    companion object {
        private var samples = 25

        private fun maxAbsDiff(r1: Int, g1: Int, b1: Int, r2: Int, g2: Int, b2: Int): Int {
            val r = Math.abs(r2 - r1)
            val g = Math.abs(g2 - g1)
            val b = Math.abs(b2 - b1)
            return Math.max(Math.max(r, g), b)
        }
    }
}
