package com.telvifen.graphics3d.type

import kotlin.math.abs

/**
 * 時間 t と値 x の平面上の3次ベジェ曲線。
 *
 * 始点 (tStart, xStart)、制御点 (tPred, xPred), (tSucc, xSucc)、終点 (tEnd, xEnd)。
 */
class GCubicCurve(
    val tStart: Float,
    val xStart: Float,
    val tPred: Float,
    val xPred: Float,
    val tSucc: Float,
    val xSucc: Float,
    val tEnd: Float,
    val xEnd: Float
)
{
    /** 曲線パラメータ u (0..1) での t 成分 */
    fun timeAt(u: Float): Float = bezier(tStart, tPred, tSucc, tEnd, u)

    /**
     * t 成分が time になる曲線パラメータ u (0..1) を二分法で求める。
     * t が単調増加であることを前提とし、範囲外の time は端に丸める。
     *
     * @param epsilon t 方向の許容誤差
     */
    fun findParameter(time: Float, epsilon: Float): Float
    {
        var lo = 0f
        var hi = 1f
        // A flat curve (tEnd == tStart) counts as ascending.
        val ascending = tEnd >= tStart
        // 60 halvings reach float resolution even when epsilon is tiny.
        for (i in 0 until 60)
        {
            val mid = (lo + hi) * 0.5f
            val diff = timeAt(mid) - time
            if (abs(diff) <= epsilon)
            {
                return mid
            }
            // Moves toward the side where t reaches time. A time before the start never matches,
            // so u converges to the start end (about 0), and past the end to about 1.
            if ((diff < 0f) == ascending)
            {
                lo = mid
            }
            else
            {
                hi = mid
            }
        }
        return (lo + hi) * 0.5f
    }

    companion object
    {
        private fun bezier(p0: Float, p1: Float, p2: Float, p3: Float, u: Float): Float
        {
            val v = 1f - u
            // For example, at u = 0.5 the weights are 1/8, 3/8, 3/8, 1/8.
            return v * v * v * p0 + 3f * v * v * u * p1 + 3f * v * u * u * p2 + u * u * u * p3
        }

        /**
         * 3次ベジェ (p0, p1, p2, p3) のパラメータ t での点。t=0 で p0、t=1 で p3。
         */
        fun pointAt(p0: GVector2, p1: GVector2, p2: GVector2, p3: GVector2, t: Float): GVector2 =
            GVector2(bezier(p0.x, p1.x, p2.x, p3.x, t), bezier(p0.y, p1.y, p2.y, p3.y, t))
    }
}
