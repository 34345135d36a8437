/*
 * Splits a point list into cubic Bezier segments. A list of 3n + 1 points, at least 4, is read as
 * anchor-handle-handle-anchor runs; any other list is treated as plain vertices joined by straight
 * segments.
 */
package com.telvifen.cubism.doc.model.extension.anchor

import com.telvifen.graphics3d.type.GVector2

/**
 * 点の並びを Bezier の区間に分ける。
 */
internal object BezierSegmentFactory {
    /**
     * [points] は「点・制御点・制御点・点・制御点・…・点」（3n + 1 個）。点だけ（制御点の無い並び）の
     * ときは、隣の点への 1/3 の位置を制御点にした折れ線どおりの区間にする。
     */
    fun factory(points: List<GVector2>): List<BezierSegment> {
        if (points.size >= 4 && (points.size - 1) % 3 == 0) {
            return (0 until (points.size - 1) / 3).map { i ->
                BezierSegment(points[i * 3], points[i * 3 + 1], points[i * 3 + 2], points[i * 3 + 3])
            }
        }
        // Zero or one point yields a single degenerate segment, so the result is never empty.
        if (points.size < 2) {
            val p = points.firstOrNull() ?: GVector2()
            return listOf(BezierSegment(p, p, p, p))
        }
        return (0 until points.size - 1).map { i ->
            val a = points[i]
            val b = points[i + 1]
            val d = (b - a) * (1f / 3f)
            BezierSegment(a, a + d, b - d, b)
        }
    }
}
