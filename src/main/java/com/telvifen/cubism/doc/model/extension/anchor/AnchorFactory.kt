/*
 * Builds Bezier anchors for a warp-deformer grid and slices that grid horizontally. createAnchors
 * turns a flat point array into rows of anchors, each with four handles. createPath uses those
 * rows to produce a Bezier path at a vertical position, interpolated between two anchor rows.
 */
package com.telvifen.cubism.doc.model.extension.anchor

import com.telvifen.graphics3d.type.GVector2

/**
 * ワープデフォーマの Bezier 格子の点（[createAnchors]）と、格子の横の線（[createPath]）を作る。
 */
internal object AnchorFactory {

    /**
     * [points]（(bezierCol + 1) x (bezierRow + 1) 個の格子点、行ごと、x, y の並び）の各点に、隣の点への
     * 1/3 の位置（端では向こう側を折り返した位置）を四方の制御点にした点を作る（行ごと）。
     */
    fun createAnchors(points: FloatArray, bezierCol: Int, bezierRow: Int): List<List<BezierAnchor>> {
        fun at(c: Int, r: Int): GVector2 {
            val cc = c.coerceIn(0, bezierCol)
            val rr = r.coerceIn(0, bezierRow)
            // Flat index of point (c, r). For example, with bezierCol = 2, point (1, 1) is at (1 +
            // 3) * 2 = 8, so x is at 8 and y at 9.
            val i = (cc + rr * (bezierCol + 1)) * 2
            return GVector2(points[i], points[i + 1])
        }
        fun handle(p: GVector2, toward: GVector2?, away: GVector2?): GVector2 = when {
            toward != null -> p + (toward - p) * (1f / 3f)
            // At an edge with no neighbour on one side, the handle mirrors a third of the way to
            // the opposite neighbour, so the tangent carries on through the point.
            away != null -> p - (away - p) * (1f / 3f)
            else -> p
        }
        return (0..bezierRow).map { r ->
            (0..bezierCol).map { c ->
                val p = at(c, r)
                val w = if (c > 0) at(c - 1, r) else null
                val e = if (c < bezierCol) at(c + 1, r) else null
                val n = if (r > 0) at(c, r - 1) else null
                val s = if (r < bezierRow) at(c, r + 1) else null
                BezierAnchor(p, handle(p, n, s), handle(p, s, n), handle(p, w, e), handle(p, e, w))
            }
        }
    }

    /**
     * 縦の位置 [v]（0..1）の横の線: 各列の縦の Bezier を [v] で切った点と、左右の制御点を同じ [v] で
     * 補間したものでつなぐ。
     */
    fun createPath(v: Float, anchors: List<List<BezierAnchor>>): BezierPath {
        val rows = anchors.size - 1
        // Example: three anchor rows give rows = 2. Then v = 0.75 gives r = 1 and t = 0.5, while v
        // = 1 is clamped to r = 1 with t = 1.
        val r = if (rows <= 0) 0 else (v * rows).toInt().coerceIn(0, rows - 1)
        val t = if (rows <= 0) 0f else v * rows - r
        val upper = anchors[r]
        val lower = anchors[minOf(r + 1, rows)]
        val points = ArrayList<GVector2>()
        for (c in upper.indices) {
            val a = upper[c]
            val b = lower[c]
            val p = BezierSegment(a.position, a.controlS, b.controlN, b.position).pointAt(t)
            val w = a.controlW + (b.controlW - a.controlW) * t
            val e = a.controlE + (b.controlE - a.controlE) * t
            if (c > 0) {
                points.add(w)
            }
            points.add(p)
            if (c < upper.size - 1) points.add(e)
        }
        return BezierPath(points)
    }
}
