package com.telvifen.cubism.doc.model.extension.anchor

/**
 * ワープデフォーマの格子（[col] x [row]）と、それを編集する Bezier の格子（[bezierCol] x [bezierRow]）の
 * 分割数。格子点の位置（0..1）が Bezier のどの区間にあたるかを求める。
 */
class AnchorRange(var col: Int = 1, var row: Int = 1, var bezierCol: Int = 1, var bezierRow: Int = 1) {

    /**
     * Every count is raised to at least 1, so u and v never divide by zero after update.
     */
    fun update(col: Int, row: Int, bezierCol: Int, bezierRow: Int) {
        this.col = col.coerceAtLeast(1)
        this.row = row.coerceAtLeast(1)
        this.bezierCol = bezierCol.coerceAtLeast(1)
        this.bezierRow = bezierRow.coerceAtLeast(1)
    }

    /** 格子の列 [c] の、横の位置（0..1） */
    fun u(c: Int): Float = c.toFloat() / col

    /** 格子の行 [r] の、縦の位置（0..1） */
    fun v(r: Int): Float = r.toFloat() / row
}
