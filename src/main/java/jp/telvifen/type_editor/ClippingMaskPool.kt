/*
 * Stores a cubic Bezier segment as a CubicCurve2D.Double built from any Number coordinates, and
 * measures its length as the summed chords of a flattened path.
 */
package jp.telvifen.type_editor

import java.awt.geom.CubicCurve2D

/**
 * 始点 (x1, y1)、制御点 (ctrlx1, ctrly1), (ctrlx2, ctrly2)、終点 (x2, y2) の3次ベジェ区間。曲線の長さを測れる。
 * 座標は Float / Double のどちらでも受け取る。
 */
class ClippingMaskPool(
    x1: Number, y1: Number,
    ctrlx1: Number, ctrly1: Number,
    ctrlx2: Number, ctrly2: Number,
    x2: Number, y2: Number
) : CubicCurve2D.Double(
    x1.toDouble(), y1.toDouble(),
    ctrlx1.toDouble(), ctrly1.toDouble(),
    ctrlx2.toDouble(), ctrly2.toDouble(),
    x2.toDouble(), y2.toDouble())
{
    /**
     * 曲線の長さ。曲線を十分細かい折れ線に分けた長さの和で近似する。
     */
    fun length(): kotlin.Double
    {
        // The flattening iterator gives a moveto at the start, then line segments that stay within
        // FLATNESS of the curve.
        val it = getPathIterator(null, FLATNESS)
        val c = DoubleArray(6)
        var len = 0.0
        var px = 0.0
        var py = 0.0
        while (!it.isDone)
        {
            val type = it.currentSegment(c)
            // A moveto only sets the previous point; each lineto adds its length, e.g. 5 from (0,
            // 0) to (3, 4).
            if (type != java.awt.geom.PathIterator.SEG_MOVETO)
            {
                len += Math.hypot(c[0] - px, c[1] - py)
            }
            px = c[0]
            py = c[1]
            it.next()
        }
        return len
    }

    companion object
    {
        /** 折れ線近似の許容誤差 */
        private const val FLATNESS = 0.01
    }
}
