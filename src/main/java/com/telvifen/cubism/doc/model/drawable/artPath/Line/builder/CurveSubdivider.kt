/*
 * Samples a centripetal Catmull-Rom curve through a list of points. For each pair of neighbouring
 * points it builds knots from the square root of their distance and mirrors the end points where
 * neighbours are missing. It then evaluates the curve at evenly spaced parameters with the
 * Barry-Goldman recursion and leaves the samples in result, which each call replaces.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line.builder

import com.telvifen.graphics3d.type.GVector2
import kotlin.math.max
import kotlin.math.pow

/**
 * 点を、点の間の距離に応じた（向心の）Catmull-Rom 曲線で結び、区間ごとに等しい媒介変数で分けた
 * 点を作る（[LineAlgorithm.LCNS][com.telvifen.cubism.doc.model.drawable.artPath.LineAlgorithm.LCNS]）。
 * 間の短い点の組でも曲線が行き過ぎない。
 */
class CurveSubdivider {

    /** 結果: 区間ごとに [subdivide] の steps 点（区間の始めの点を含む）と、最後の点 */
    val result = ArrayList<GVector2>()

    /** [points] の間をそれぞれ [steps] に分ける */
    fun subdivide(points: List<GVector2>, steps: Int) {
        result.clear()
        // Empty input leaves result empty; a single point skips the loop and yields just that
        // point.
        if (points.isEmpty()) return
        for (i in 0 until points.size - 1) {
            val p1 = points[i]
            val p2 = points[i + 1]
            // 端では、隣の点を外へ延ばした点を補う
            val p0 = if (i > 0) points[i - 1] else p1.plus(p1.minus(p2))
            // Likewise, p3 = 2*p2 - p1 for the last span.
            val p3 = if (i + 2 < points.size) points[i + 2] else p2.plus(p2.minus(p1))
            val t0 = 0f
            // Knot spacing grows with the square root of the distance, which is what makes the
            // parameterization centripetal.
            val t1 = t0 + knot(p0, p1)
            val t2 = t1 + knot(p1, p2)
            val t3 = t2 + knot(p2, p3)
            for (k in 0 until steps) {
                // k runs from 0 to steps-1, so t starts at t1, which gives p1, and stops short of
                // t2; with 3 points and steps 4, result holds 2*4+1 = 9 points.
                val t = t1 + (t2 - t1) * k / steps
                result.add(point(p0, p1, p2, p3, t0, t1, t2, t3, t))
            }
        }
        // The final point is added as a new GVector2 built from the last input point.
        result.add(GVector2(points.last()))
    }

    /**
     * The 1e-4 floor keeps every knot interval positive, so lerp never divides by zero when two
     * points coincide.
     */
    private fun knot(a: GVector2, b: GVector2): Float = max(a.distance(b).toDouble().pow(0.5).toFloat(), 1e-4f)

    /** Barry-Goldman のピラミッドで曲線の上の点を求める */
    private fun point(p0: GVector2, p1: GVector2, p2: GVector2, p3: GVector2, t0: Float, t1: Float, t2: Float, t3: Float, t: Float): GVector2 {
        fun lerp(a: GVector2, b: GVector2, ta: Float, tb: Float): GVector2 {
            // w is the place of t between ta and tb; for the outer pairs it can fall outside 0..1,
            // which extrapolates.
            val w = (t - ta) / (tb - ta)
            return GVector2(a.x + (b.x - a.x) * w, a.y + (b.y - a.y) * w)
        }
        val a1 = lerp(p0, p1, t0, t1)
        val a2 = lerp(p1, p2, t1, t2)
        val a3 = lerp(p2, p3, t2, t3)
        // The second level blends over the wider ranges t0..t2 and t1..t3 and the last over
        // t1..t2, so t = t1 gives p1 and t = t2 gives p2.
        val b1 = lerp(a1, a2, t0, t2)
        val b2 = lerp(a2, a3, t1, t3)
        return lerp(b1, b2, t1, t2)
    }
}
