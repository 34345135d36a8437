/*
 * Intersects two line segments in parametric form. It writes whether they cross, and both
 * parameters, into a caller-supplied IntersectResult, and it returns the point on the first
 * segment's line.
 */
package com.telvifen.cubism.doc.model.drawable.geometry

import com.telvifen.graphics3d.type.GVector2
import kotlin.math.abs

/**
 * 線分どうしの交点。
 */
object SegmentIntersector {

    /** 交わりの結果: 交わったか、それぞれの線分の上の位置（0..1） */
    class IntersectResult {
        var intersected: Boolean = false
        var t: Float = 0f
        var u: Float = 0f
    }

    /**
     * 線分 [a1]-[a2] と [b1]-[b2] の交点。交われば [result] の intersected を true にする。
     * 交わらないときも、二直線の交点（平行なら [a1]）を返す。
     */
    fun segSegInter(a1: GVector2, a2: GVector2, b1: GVector2, b2: GVector2, result: IntersectResult): GVector2 {
        val rx = a2.x - a1.x
        val ry = a2.y - a1.y
        val sx = b2.x - b1.x
        val sy = b2.y - b1.y
        val den = rx * sy - ry * sx
        // A near-zero cross product means the segments are parallel or degenerate; in that case t
        // and u keep their earlier values.
        if (abs(den) < EPS) {
            result.intersected = false
            return GVector2(a1)
        }
        val qx = b1.x - a1.x
        val qy = b1.y - a1.y
        val t = (qx * sy - qy * sx) / den
        val u = (qx * ry - qy * rx) / den
        result.t = t
        result.u = u
        // Example: a (0,0)-(2,0) and b (1,-1)-(1,1) give den = 4, t = 0.5 and u = 0.5, so the
        // point is (1,0).
        result.intersected = t in 0f..1f && u in 0f..1f
        return GVector2(a1.x + rx * t, a1.y + ry * t)
    }

    private const val EPS = 1.0e-9f
}
