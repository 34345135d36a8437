package com.telvifen.cubism.doc.model.deformer.warp.grid

import com.telvifen.graphics3d.type.GVector2

/**
 * 二つの三角形に分けた四角形の逆写像。
 *
 * 四角形は (0,0) の [lb]、(1,0) の [rt]、(0,1) の [lt]、(1,1) の [rb] を持ち、対角線 s+t=1 で
 * 三角形 (lb, rt, lt) と (rb, lt, rt) に分けて線形に写す（[GridExtender.mapPoint] の写し方）。
 */
object QuadInterpolator {

    /**
     * Slack so that points on an edge or on the diagonal still count as inside despite rounding.
     */
    private const val EPSILON = 1.0e-5f

    /**
     * (x, y) の四角形の中での位置 (s, t) を [work] に入れて返す。四角形の外なら null。
     */
    fun inverse(x: Float, y: Float, lb: GVector2, rt: GVector2, lt: GVector2, rb: GVector2, work: FloatArray): FloatArray? {
        // 下の三角形: p = lb + (rt-lb)·s + (lt-lb)·t
        val lower = solve(x - lb.x, y - lb.y, rt.x - lb.x, rt.y - lb.y, lt.x - lb.x, lt.y - lb.y)
        // The lower triangle is tried first, so a point on the diagonal takes its answer. Both
        // triangles agree there.
        if (lower != null && inside(lower[0], lower[1])) {
            work[0] = lower[0]
            work[1] = lower[1]
            return work
        }
        // 上の三角形: p = rb + (lt-rb)·(1-s) + (rt-rb)·(1-t)
        val upper = solve(x - rb.x, y - rb.y, lt.x - rb.x, lt.y - rb.y, rt.x - rb.x, rt.y - rb.y)
        if (upper != null && inside(upper[0], upper[1])) {
            // upper is measured from rb, so s and t are 1 minus it. For example, upper (0.2, 0.3)
            // gives (0.8, 0.7).
            work[0] = 1f - upper[0]
            work[1] = 1f - upper[1]
            return work
        }
        return null
    }

    private fun inside(a: Float, b: Float): Boolean = a >= -EPSILON && b >= -EPSILON && a + b <= 1f + EPSILON

    /** d = a·e + b·f を解く */
    private fun solve(dx: Float, dy: Float, ex: Float, ey: Float, fx: Float, fy: Float): FloatArray? {
        val det = ex * fy - ey * fx
        // A zero-area triangle has no solution.
        if (det == 0f) return null
        return floatArrayOf((dx * fy - dy * fx) / det, (ex * dy - ey * dx) / det)
    }
}
