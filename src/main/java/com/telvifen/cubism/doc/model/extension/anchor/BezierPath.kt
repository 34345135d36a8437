/*
 * Evaluates a point along a chain of Bezier segments built from the given points.
 */
package com.telvifen.cubism.doc.model.extension.anchor

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.MathUtil

internal class BezierPath(points: List<GVector2>) {

    private val anchors: List<BezierSegment> = BezierSegmentFactory.factory(points)

    fun pointAt(t: Float): GVector2 {
        val i = MathUtil.clamp((t * anchors.size).toInt(), 0, anchors.size - 1)
        // Global t is spread evenly over segments: with 4 segments, t=0.6 gives segment 2 at local
        // 0.4, and t=1 gives segment 3 at 1.
        val t_ = t * anchors.size - i
        return anchors[i].pointAt(t_)
    }
}
