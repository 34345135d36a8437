/*
 * Turns control points into a polyline path; setting the points or the open flag rebuilds the path
 * at once, so it follows both.
 */
package jp.lanlanex.grid.ptCurve

import com.telvifen.graphics.curve.CPointCurve
import jp.telvifen.type_editor.LDPath

/**
 * 制御点を通る曲線を折れ線のパスにする。曲線の計算は CPointCurve に任せる。
 */
class PointCurve
{
    private var isOpen = true

    private var points: List<CurvePt> = emptyList()

    /** 制御点から作った折れ線のパス。制御点がなければ空のパス */
    var path: LDPath = LDPath()
        private set

    fun setOpen(isOpen: Boolean)
    {
        this.isOpen = isOpen
        rebuild()
    }

    /** 制御点を設定する。null の要素は無視する */
    fun setPt(pts: Array<CurvePt?>)
    {
        points = pts.filterNotNull()
        rebuild()
    }

    private fun rebuild()
    {
        val p = LDPath()
        // A single point gives a path with only a move; no points leave it empty.
        if (points.size == 1)
        {
            p.moveTo(points[0].point.x, points[0].point.y)
        }
        else if (points.size > 1)
        {
            // Sampled vertices are joined by straight segments, and a closed curve returns to the
            // first.
            val vertices = CPointCurve(points, isOpen).sampleVertices()
            p.moveTo(vertices[0].x, vertices[0].y)
            for (i in 1 until vertices.size)
            {
                p.lineTo(vertices[i].x, vertices[i].y)
            }
            if (!isOpen)
            {
                p.closePath()
            }
        }
        path = p
    }
}
