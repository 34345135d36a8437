/*
 * Measures cumulative length along a polyline.
 */
package com.telvifen.cubism.doc.model.drawable.artPath.Line.Utils

import com.telvifen.graphics3d.type.GVector2

/**
 * 折れ線の長さ。
 */
object PathMeasure {

    /** 始点から各点までの長さ（先頭は 0、末尾は全長） */
    fun length(points: List<GVector2>): FloatArray {
        // Each entry adds the straight distance from the previous point, so (0,0), (3,0), (3,4)
        // gives [0, 3, 7]; an empty list gives an empty array and a single point gives [0].
        val ret = FloatArray(points.size)
        for (i in 1 until points.size) ret[i] = ret[i - 1] + points[i - 1].distance(points[i])
        return ret
    }
}
