/*
 * Groups the four neighbouring Bezier points of a grid into one cell and measures how far the
 * cell's edges bend. flatness scores the top and bottom edges together and the left and right
 * edges together, each through edgeFlatness. BezierCellFactory takes the points at columns
 * col..col+1 and rows row..row+1 from a CBezierGrid.
 */
package com.telvifen.cubism.doc.model.deformer.warp.bezier

import com.telvifen.graphics3d.type.GVector2
import kotlin.math.abs
import kotlin.math.max

/**
 * Bezier 格子の一つのセル: 四隅の Bezier 点。
 *
 * 横の辺は [p00]→[p10]（上）と [p01]→[p11]（下）、縦の辺は [p00]→[p01]（左）と [p10]→[p11]（右）。
 */
class BezierCell(val p00: CBezierPt, val p10: CBezierPt, val p01: CBezierPt, val p11: CBezierPt) {

    /**
     * 横方向と縦方向の曲がり具合: 辺の制御点が弦から離れている距離を弦の長さで割った値の最大
     * （直線なら 0）。
     */
    fun flatness(): FloatArray = floatArrayOf(
            max(edgeFlatness(p00.anchor, p00.ce, p10.cw, p10.anchor), edgeFlatness(p01.anchor, p01.ce, p11.cw, p11.anchor)),
            max(edgeFlatness(p00.anchor, p00.cs, p01.cn, p01.anchor), edgeFlatness(p10.anchor, p10.cs, p11.cn, p11.anchor))
    )

    /**
     * Returns the largest deviation of either control point from the chord a→b, divided by the
     * chord length. For example, the chord (0,0)→(10,0) with a control point at (5,2) gives 2/10 =
     * 0.2.
     */
    private fun edgeFlatness(a: GVector2, c1: GVector2?, c2: GVector2?, b: GVector2): Float {
        val len = a.distance(b)
        // A zero-length chord scores 0, which avoids dividing by zero.
        if (len <= 0f) return 0f
        val dx = (b.x - a.x) / len
        val dy = (b.y - a.y) / len
        var d = 0f
        for (c in listOfNotNull(c1, c2)) {
            // 弦からの距離（法線方向）と、弦の外へのはみ出し
            val rx = c.x - a.x
            val ry = c.y - a.y
            val along = rx * dx + ry * dy
            // The cross product with the unit chord direction gives the perpendicular distance
            // from the chord's line.
            val off = abs(rx * dy - ry * dx)
            // This is the distance past either end of the chord, measured along it. For example,
            // along = -3 gives 3, and along = len + 2 gives 2.
            val outside = if (along < 0f) -along else if (along > len) along - len else 0f
            d = max(d, max(off, outside))
        }
        // Dividing by the length makes the score independent of scale, so the same shape at twice
        // the size scores the same.
        return d / len
    }

    /** Bezier 格子からセルを取り出す */
    object BezierCellFactory {
        /** [grid] の列 [col]・行 [row] のセル */
        fun create(grid: CBezierGrid, col: Int, row: Int): BezierCell = BezierCell(
                grid.getBezierPtAt(col, row), grid.getBezierPtAt(col + 1, row),
                grid.getBezierPtAt(col, row + 1), grid.getBezierPtAt(col + 1, row + 1))
    }
}
