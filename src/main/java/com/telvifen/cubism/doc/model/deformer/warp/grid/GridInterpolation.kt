/*
 * Inverts bilinear interpolation over a quadrilateral. inverseBilinear eliminates u to get a
 * quadratic in v, picks the root nearest [0,1], and then solves for u using whichever coordinate
 * has the larger denominator.
 */
package com.telvifen.cubism.doc.model.deformer.warp.grid

import com.telvifen.graphics3d.type.GVector2
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 四角形の中の双線形補間。
 */
object GridInterpolation {

    private const val EPSILON = 1.0e-6

    /**
     * [p] を p = (1-u)(1-v)·p00 + u(1-v)·p10 + uv·p11 + (1-u)v·p01 と表す (u, v) を求め、
     * [out] に u, v の順に入れて返す。解が無い（四角形が潰れている）ときは null。
     */
    fun inverseBilinear(p00: GVector2, p10: GVector2, p11: GVector2, p01: GVector2, p: GVector2, out: FloatArray): FloatArray? {
        val ex = p10.x - p00.x
        val ey = p10.y - p00.y
        val fx = p01.x - p00.x
        val fy = p01.y - p00.y
        val gx = p00.x - p10.x + p11.x - p01.x
        val gy = p00.y - p10.y + p11.y - p01.y
        val hx = p.x - p00.x
        val hy = p.y - p00.y

        // From p - p00 = u·e + v·f + u·v·g, the vectors h - v·f and e + v·g are parallel, so their
        // cross product is zero. That gives k2·v² + k1·v + k0 = 0.
        val k2 = gx * fy - gy * fx
        val k1 = ex * fy - ey * fx + hx * gy - hy * gx
        val k0 = hx * ey - hy * ex

        val v: Float
        // k2 near 0 means opposite edges are parallel, and the equation becomes linear in v.
        if (abs(k2) < EPSILON) {
            // 平行四辺形: 一次方程式
            if (abs(k1) < EPSILON) return null
            // If k1 is also near 0 the quadrilateral is collapsed and there is no unique v.
            v = -k0 / k1
        } else {
            val disc = k1 * k1 - 4f * k2 * k0
            if (disc < 0f) return null
            val sq = sqrt(disc)
            val v1 = (-k1 - sq) / (2f * k2)
            val v2 = (-k1 + sq) / (2f * k2)
            // 0..1 に近い方の解を採る
            v = if (distanceTo01(v1) <= distanceTo01(v2)) v1 else v2
        }
        val denX = ex + gx * v
        val denY = ey + gy * v
        // Dividing by the larger of the two denominators avoids a near-zero divisor when an edge
        // is almost vertical or horizontal.
        val u = if (abs(denX) > abs(denY)) {
            (hx - fx * v) / denX
        } else {
            if (abs(denY) < EPSILON) return null
            (hy - fy * v) / denY
        }
        // A NaN from a zero denominator yields null rather than a bogus coordinate.
        if (u.isNaN() || v.isNaN()) return null
        out[0] = u
        out[1] = v
        return out
    }

    private fun distanceTo01(v: Float): Float = if (v < 0f) -v else if (v > 1f) v - 1f else 0f
}
