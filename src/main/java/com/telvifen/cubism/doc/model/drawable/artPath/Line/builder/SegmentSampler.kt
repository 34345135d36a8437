/*
 * Samples a uniform Catmull-Rom curve through a list of points at n+1 evenly spaced parameters per
 * span and leaves the samples in result, which each call replaces.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line.builder

import com.telvifen.graphics3d.type.GVector2

/**
 * 点を一様な Catmull-Rom（Hermite）曲線で結び、点の間を等しい媒介変数で分けた点を作る
 * （[LineAlgorithm.SNS][com.telvifen.cubism.doc.model.drawable.artPath.LineAlgorithm.SNS]）。
 */
class SegmentSampler {

    /** 結果: 区間ごとに n+1 点（区間の始めの点を含む）と、最後の点 */
    val result = ArrayList<GVector2>()

    /** [points] の間をそれぞれ [n]+1 に分ける */
    fun sample(points: List<GVector2>, n: Int) {
        result.clear()
        // Empty input leaves result empty; a single point yields just that point.
        if (points.isEmpty()) return
        // n counts extra divisions: n = 10 gives 11 samples per span, so 3 points give 2*11+1 = 23
        // points, and n = 0 returns just the input points.
        val steps = n + 1
        for (i in 0 until points.size - 1) {
            // At the ends the neighbour index is clamped, so the end point serves as its own
            // neighbour instead of being mirrored.
            val p0 = points[maxOf(i - 1, 0)]
            val p1 = points[i]
            val p2 = points[i + 1]
            val p3 = points[minOf(i + 2, points.size - 1)]
            for (k in 0 until steps) {
                // t never reaches 1, so each span starts exactly at p1, and p2 comes from the next
                // span or from the final add.
                val t = k.toFloat() / steps
                result.add(catmullRom(p0, p1, p2, p3, t))
            }
        }
        result.add(GVector2(points.last()))
    }

    private fun catmullRom(p0: GVector2, p1: GVector2, p2: GVector2, p3: GVector2, t: Float): GVector2 {
        val t2 = t * t
        val t3 = t2 * t
        // This is the uniform Catmull-Rom polynomial, which reduces to b at t = 0.
        fun c(a: Float, b: Float, c: Float, d: Float) =
            0.5f * (2f * b + (-a + c) * t + (2f * a - 5f * b + 4f * c - d) * t2 + (-a + 3f * b - 3f * c + d) * t3)
        return GVector2(c(p0.x, p1.x, p2.x, p3.x), c(p0.y, p1.y, p2.y, p3.y))
    }
}
