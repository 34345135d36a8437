/*
 * Evaluates a cubic Bezier at t with Bernstein weights: t = 0 gives p0, t = 1 gives p1, and the
 * four weights sum to 1.
 */
package com.telvifen.cubism.doc.model.extension.anchor

import com.telvifen.graphics3d.type.GVector2

/**
 * 三次 Bezier の一区間（始点 [p0]・制御点 [c0], [c1]・終点 [p1]）。
 */
internal class BezierSegment(val p0: GVector2, val c0: GVector2, val c1: GVector2, val p1: GVector2) {
    fun pointAt(t: Float): GVector2 {
        val u = 1f - t
        val a = u * u * u
        val b = 3f * u * u * t
        val c = 3f * u * t * t
        val d = t * t * t
        return GVector2(a * p0.x + b * c0.x + c * c1.x + d * p1.x, a * p0.y + b * c0.y + c * c1.y + d * p1.y)
    }
}
