/*
 * Adds to Path2D.Float a way to evaluate one drawn segment at a parameter. The path iterator is
 * walked while the current point and the subpath start are tracked. The chosen segment is then
 * evaluated by the line, quadratic or cubic Bezier formula.
 */
package jp.telvifen.type_editor

import java.awt.geom.PathIterator
import java.awt.geom.Path2D

/**
 * 直線・ベジェ曲線からなるパス。java.awt.geom.Path2D.Float に区間ごとの点の評価を加えたもの。
 */
class LDPath : Path2D.Float()
{
    /**
     * index 番目の描画区間（moveTo を除いた lineTo / quadTo / curveTo / close を先頭から数える）の
     * パラメータ t（0..1）での点。区間がないときは最後の点。
     */
    fun getPoint(index: Int, t: kotlin.Double): EditorPoint
    {
        val it = getPathIterator(null)
        val c = DoubleArray(6)
        var startX = 0.0
        var startY = 0.0
        var curX = 0.0
        var curY = 0.0
        var seg = 0
        while (!it.isDone)
        {
            val type = it.currentSegment(c)
            // A moveto moves both the current point and the subpath start that a close returns to,
            // and it is not counted as a segment.
            if (type == PathIterator.SEG_MOVETO)
            {
                curX = c[0]
                curY = c[1]
                startX = curX
                startY = curY
                it.next()
                continue
            }
            if (seg == index)
            {
                // t is not clamped. E.g. a quad from (0, 0) with control (1, 2) to (2, 0) at t =
                // 0.5 gives 0.5 * 1 + 0.25 * 2 = 1 for x and 0.5 * 2 = 1 for y.
                val u = 1.0 - t
                return when (type)
                {
                    PathIterator.SEG_LINETO -> EditorPoint(curX + (c[0] - curX) * t, curY + (c[1] - curY) * t)
                    PathIterator.SEG_QUADTO -> EditorPoint(
                        u * u * curX + 2 * u * t * c[0] + t * t * c[2],
                        u * u * curY + 2 * u * t * c[1] + t * t * c[3])
                    PathIterator.SEG_CUBICTO -> EditorPoint(
                        u * u * u * curX + 3 * u * u * t * c[0] + 3 * u * t * t * c[2] + t * t * t * c[4],
                        u * u * u * curY + 3 * u * u * t * c[1] + 3 * u * t * t * c[3] + t * t * t * c[5])
                    else -> EditorPoint(curX + (startX - curX) * t, curY + (startY - curY) * t)
                }
            }
            when (type)
            {
                PathIterator.SEG_LINETO -> { curX = c[0]; curY = c[1] }
                PathIterator.SEG_QUADTO -> { curX = c[2]; curY = c[3] }
                PathIterator.SEG_CUBICTO -> { curX = c[4]; curY = c[5] }
                else -> { curX = startX; curY = startY }
            }
            seg++
            it.next()
        }
        // Reached when index is negative or past the last segment; the last current point is
        // returned, or (0, 0) for an empty path.
        return EditorPoint(curX, curY)
    }
}
