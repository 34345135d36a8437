/*
 * Measures distances on a polyline: distanceToSegment projects a point onto one segment, and
 * nearestSegment applies it to every segment to find the closest one.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line.geometry

import com.telvifen.graphics3d.type.GVector2
import kotlin.math.sqrt

/**
 * 折れ線の区間の計算。
 */
object SegmentUtil {

    /**
     * [p] にもっとも近い区間（points[i]-points[i+1]）の番号 i と、そこまでの距離。
     * 点が一つなら (0, その点までの距離)。
     */
    fun nearestSegment(points: List<GVector2>, p: GVector2): Pair<Int, Float> {
        // With one point, its distance is returned with index 0; an empty list gives index 0 and
        // Float.MAX_VALUE.
        if (points.size < 2) return 0 to (points.firstOrNull()?.distance(p) ?: Float.MAX_VALUE)
        var best = 0
        var bestD = Float.MAX_VALUE
        for (i in 0 until points.size - 1) {
            val d = distanceToSegment(p, points[i], points[i + 1])
            // The strict < keeps the first segment on ties.
            if (d < bestD) {
                bestD = d
                best = i
            }
        }
        return best to bestD
    }

    /** 点 [p] と線分 [a]-[b] の距離 */
    fun distanceToSegment(p: GVector2, a: GVector2, b: GVector2): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len = dx * dx + dy * dy
        // The projection is clamped to 0..1 so that the closest point stays on the segment, and a
        // zero-length segment uses a; for a = (0,0), b = (2,0), p = (3,1), t is 1.5, clamped to 1,
        // and the distance is sqrt(2).
        val t = if (len == 0f) 0f else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len).coerceIn(0f, 1f)
        val cx = a.x + dx * t - p.x
        val cy = a.y + dy * t - p.y
        return sqrt(cx * cx + cy * cy)
    }
}
