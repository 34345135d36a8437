package com.telvifen.graphics3d.type

object BezierEvaluator {
    private var tinyEpsilon: Float = 0.005f
    private var smallEpsilon: Float = 0.01f
    private var mediumEpsilon: Float = 0.02f
    private var segmentCount: Int = 10
    private var currentEpsilon: Float = smallEpsilon

    /**
     * This is the Bernstein form (1-t)³p0 + 3(1-t)²t·p1 + 3(1-t)t²·p2 + t³p3. At t = 0 it gives
     * p0, at t = 1 it gives p3, and at t = 0.5 the weights are 1/8, 3/8, 3/8, 1/8. The result is
     * written into out, which is also returned.
     */
    fun cubicBezier(p0: GVector2, p1: GVector2, p2: GVector2, p3: GVector2, t: Float, out: GVector2 = GVector2()): GVector2 {
        val t2 = t * t
        val t3 = t2 * t

        val t_ = 1.0f - t
        val _t2 = t_ * t_
        val _t3 = _t2 * t_

        out.x = _t3 * p0.x + 3.0f * _t2 * t * p1.x + 3.0f * t_ * t2 * p2.x + t3 * p3.x
        out.y = _t3 * p0.y + 3.0f * _t2 * t * p1.y + 3.0f * t_ * t2 * p2.y + t3 * p3.y
        return out
    }

    /**
     * The value at x of the curve from (x0, y0) to (x3, y3) with the handles (x1, y1) and (x2, y2),
     * x rising along the curve: the curve parameter is found by halving until x is within epsilon.
     */
    fun evaluate(x: Int, epsilon: Double, x0: Int, y0: Double, x1: Double, y1: Double, x2: Double, y2: Double, x3: Int, y3: Double): Double {
        var s = 0.0
        var e = 1.0
        var t = 0.5
        for (i in 0 until 32) {
            t = (s + e) * 0.5
            val bx = bernstein(x0.toDouble(), x1, x2, x3.toDouble(), t)
            if (Math.abs(bx - x) < epsilon) break
            if (bx < x) s = t else e = t
        }
        return bernstein(y0, y1, y2, y3, t)
    }

    private fun bernstein(p0: Double, p1: Double, p2: Double, p3: Double, t: Double): Double {
        val t_ = 1.0 - t
        return t_ * t_ * t_ * p0 + 3.0 * t_ * t_ * t * p1 + 3.0 * t_ * t * t * p2 + t * t * t * p3
    }
}
