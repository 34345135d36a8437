/*
 * Connects a CBezierGrid to warp-deformer lattice points. buildAnchors either samples this grid
 * evenly or remaps normalised positions from this grid onto a target builder's grid. build needs
 * setForm first; it then fits the grid's anchors and handles to that form's lattice by bilinear
 * sampling and ends with grid.update().
 */
package com.telvifen.cubism.doc.model.extension.anchor

import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.deformer.warp.bezier.CBezierGrid
import com.telvifen.graphics3d.type.GVector2

/**
 * Bezier の格子 [grid] とワープデフォーマの格子点のあいだの変換。
 */
class AnchorGridBuilder(private val grid: CBezierGrid) {

    /**
     * Null until setForm is called; while it is null, build returns without changing anything.
     */
    private var form: CWarpDeformerForm? = null

    /** [grid] を [col] x [row] に分けた格子点（行ごと） */
    fun buildAnchors(col: Int, row: Int): List<GVector2> {
        val out = FloatArray(2)
        val ret = ArrayList<GVector2>((col + 1) * (row + 1))
        for (r in 0..row) for (c in 0..col) {
            val p = grid.getPt(c.toFloat() / col, r.toFloat() / row, out)
            ret.add(if (p != null) GVector2(p[0], p[1]) else GVector2())
        }
        return ret
    }

    /**
     * 格子点ごとの位置（[gridParams] の s, t、0..1）を、この格子から [target] の格子へ動かした点。
     * 位置の外（範囲 [startRange] の外）は、この格子での差分を保って [target] に足す。
     */
    fun buildAnchors(target: AnchorGridBuilder, startRange: AnchorRange, endRange: AnchorRange, col: Int, row: Int, gridParams: FloatArray): List<GVector2> {
        val out = FloatArray(2)
        val count = (col + 1) * (row + 1)
        val ret = ArrayList<GVector2>(count)
        for (i in 0 until count) {
            // When gridParams lacks an entry, the evenly spaced startRange position of column i %
            // (col + 1) and row i / (col + 1) is used instead; for example, col = 2 and i = 4 give
            // column 1, row 1.
            val s = gridParams.getOrNull(i * 2) ?: startRange.u(i % (col + 1))
            val t = gridParams.getOrNull(i * 2 + 1) ?: startRange.v(i / (col + 1))
            val cs = s.coerceIn(0f, 1f)
            val ct = t.coerceIn(0f, 1f)
            val to = target.grid.getPt(cs, ct, out)?.let { GVector2(it[0], it[1]) } ?: GVector2()
            if (cs != s || ct != t) {
                // 外の点: この格子での端からの差分を保つ
                val edge = grid.getPt(cs, ct, out)?.let { GVector2(it[0], it[1]) } ?: GVector2()
                val actual = grid.getPt(s, t, out)?.let { GVector2(it[0], it[1]) } ?: edge
                ret.add(to + (actual - edge))
            } else {
                ret.add(to)
            }
        }
        // endRange records the lattice size and startRange's Bezier divisions once the points are
        // built.
        endRange.update(col, row, startRange.bezierCol, startRange.bezierRow)
        return ret
    }

    /** 合わせるワープデフォーマの形 */
    fun setForm(form: CWarpDeformerForm) {
        this.form = form
    }

    /**
     * [setForm] の形の格子点を通るよう、Bezier の格子の点と制御点を置き直す。
     */
    fun build() {
        val f = form ?: return
        val col = f.source.col
        val row = f.source.row
        val positions = f.positions
        fun point(u: Float, v: Float): GVector2 {
            // 格子点の間は双線形に
            val x = (u * col).coerceIn(0f, col.toFloat())
            val y = (v * row).coerceIn(0f, row.toFloat())
            val c = x.toInt().coerceAtMost(col - 1)
            val r = y.toInt().coerceAtMost(row - 1)
            val fx = x - c
            val fy = y - r
            fun p(cc: Int, rr: Int): GVector2 {
                val i = (cc + rr * (col + 1)) * 2
                return GVector2(positions[i], positions[i + 1])
            }
            val top = p(c, r) + (p(c + 1, r) - p(c, r)) * fx
            val bottom = p(c, r + 1) + (p(c + 1, r + 1) - p(c, r + 1)) * fx
            return top + (bottom - top) * fy
        }
        val bc = grid.bezierCol
        val br = grid.bezierRow
        for (r in 0..br) for (c in 0..bc) {
            val u = c.toFloat() / bc
            val v = r.toFloat() / br
            val pt = grid.getBezierPtAt(c, r)
            val anchor = point(u, v)
            pt.anchor.x = anchor.x
            pt.anchor.y = anchor.y
            // Handles sit a third of the way toward the neighbouring anchor in parameter space; an
            // edge anchor skips any handle that would point outside the grid.
            val du = 1f / bc / 3f
            val dv = 1f / br / 3f
            if (c < bc) pt.ce = point(u + du, v)
            if (c > 0) pt.cw = point(u - du, v)
            if (r < br) pt.cs = point(u, v + dv)
            if (r > 0) pt.cn = point(u, v - dv)
        }
        grid.update()
    }
}
