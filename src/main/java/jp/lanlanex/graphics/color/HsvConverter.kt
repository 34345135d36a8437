package jp.lanlanex.graphics.color

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * RGB to HSV conversion: hue in degrees 0..360, saturation and value 0..1.
 */
object HsvConverter {
    val instance get() = this

    /**
     * The HSV of the RGB in [rgb] (alpha ignored), written to [out] when given.
     */
    fun toHsv(rgb: Int, out: DoubleArray?): DoubleArray {
        val r = ((rgb shr 16) and 0xff) / 255.0
        val g = ((rgb shr 8) and 0xff) / 255.0
        val b = (rgb and 0xff) / 255.0
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val d = max - min
        var h = when {
            d == 0.0 -> 0.0
            // Example: r 1, g 0, b 0.5 gives -30, which becomes 330 below.
            max == r -> 60.0 * ((g - b) / d)
            max == g -> 60.0 * ((b - r) / d) + 120.0
            else -> 60.0 * ((r - g) / d) + 240.0
        }
        if (h < 0) h += 360.0
        // out must hold at least 3 values. It is returned, so no new array is allocated.
        val ret = out ?: DoubleArray(3)
        ret[0] = h
        // Black has max 0, and saturation 0 avoids dividing by zero.
        ret[1] = if (max == 0.0) 0.0 else d / max
        ret[2] = max
        return ret
    }

    /**
     * Distance of two HSV colours in the HSV cone (0 .. about 1.4): hue counts by its angle, and
     * less so for greyish or dark colours.
     */
    fun distance(hsv1: DoubleArray, hsv2: DoubleArray): Double {
        val p1 = toCone(hsv1)
        val p2 = toCone(hsv2)
        val dx = p1[0] - p2[0]
        val dy = p1[1] - p2[1]
        val dz = p1[2] - p2[2]
        // Example: black and white are 1.0 apart. Opposite full hues at value 1 are 2.0 apart.
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /**
     * The contrast between the colours [low] and [high] (0xRRGGBB, alpha ignored): the sum of the
     * differences of their red, green and blue (0..765).
     */
    @JvmStatic
    fun sum(low: Int, high: Int): Double {
        var s = 0
        for (shift in intArrayOf(16, 8, 0)) {
            // Example: 0x102030 and 0x201010 give 16 + 16 + 32 = 64.
            s += Math.abs(((low shr shift) and 0xff) - ((high shr shift) and 0xff))
        }
        return s.toDouble()
    }

    private fun toCone(hsv: DoubleArray): DoubleArray {
        val rad = Math.toRadians(hsv[0])
        // The radius is s * v: greys sit on the axis and black at the apex, where hue has no
        // effect.
        val radius = hsv[1] * hsv[2]
        return doubleArrayOf(radius * cos(rad), radius * sin(rad), hsv[2])
    }
}
