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
}
