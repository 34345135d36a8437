package jp.lanlanex.util

import java.awt.geom.AffineTransform
import kotlin.math.PI
import kotlin.math.atan2

/**
 * Splits affine transforms into scale, shear, rotation and translation.
 */
object AffineUtil {
    /**
     * This same object, for code that reaches the helpers through an instance.
     */
    val instance get() = this

    /**
     * Decomposes [t] as translate * rotate * scale * shear-x and returns
     * [scaleX, scaleY, shear, rotation (radians), translateX, translateY], written into [out]
     * when it is given.
     */
    @JvmStatic
    fun decompose(t: AffineTransform, out: DoubleArray?): DoubleArray {
        val a = t.scaleX
        val b = t.shearY
        val c = t.shearX
        val d = t.scaleY
        val lenSq = a * a + b * b
        val scaleX = Math.sqrt(lenSq)
        val ret = out ?: DoubleArray(6)
        ret[0] = scaleX
        // Scale-y is the determinant over scale-x, so a mirrored transform gives a negative
        // scaleY. A zero first column gives 0 instead of a division by zero.
        ret[1] = if (scaleX == 0.0) 0.0 else (a * d - b * c) / scaleX
        // Worked example: a=2, b=0, c=1, d=1 gives scaleX 2, scaleY 1 and shear 0.5.
        ret[2] = if (lenSq == 0.0) 0.0 else (a * c + b * d) / lenSq
        ret[3] = atan2(b, a)
        ret[4] = t.translateX
        ret[5] = t.translateY
        return ret
    }

    /** The rotation of [t] in radians, in [0, 2π). */
    @JvmStatic
    fun getRotation(t: AffineTransform): Double {
        val r = atan2(t.shearY, t.scaleX)
        // atan2 gives -π..π; negative angles move up by 2π, so -π/2 becomes 3π/2.
        return if (r < 0) r + 2 * PI else r
    }
}
