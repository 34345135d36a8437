/*
 * Works on flat grids stored row by row as alternating x, y values. reorder mirrors each row,
 * normalizeGrid resamples bilinearly to another size, and normalizeRow and resample only pass
 * their arguments on to these in a different order.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.graphics3d.type.GVector2

/**
 * 格子点の並び（x, y を交互に、行ごとに並べた値）の並べ替えと取り直し。
 */
object GridOrder {

    /** 各行の点を左右逆に並べる（[cols] x [rows] 点） */
    fun reorder(values: List<Float>, cols: Int, rows: Int): List<Float> {
        val out = ArrayList<Float>(values.size)
        for (j in 0 until rows) {
            for (i in cols - 1 downTo 0) {
                // Point (i, j) starts at (i + j·cols)·2; with cols 3, each output row holds source
                // points 2, 1, 0.
                val k = (i + j * cols) * 2
                out += values[k]
                out += values[k + 1]
            }
        }
        return out
    }

    /** 点が右から左へ並んでいる行を左から右へ並べ直す（[rows] x [cols] 点） */
    fun normalizeRow(values: List<Float>, rows: Int, cols: Int): List<Float> = reorder(values, cols, rows)

    /**
     * [srcCols] x [srcRows] 点の格子を、同じ形の [dstCols] x [dstRows] 点の格子に取り直す
     * （点の格子の上で双線形に補間する）。
     */
    fun normalizeGrid(values: List<Float>, srcCols: Int, srcRows: Int, dstCols: Int, dstRows: Int): List<Float> {
        val out = ArrayList<Float>(dstCols * dstRows * 2)
        for (j in 0 until dstRows) {
            // Maps output row j onto source rows. srcRows 6 and dstRows 3 give fy values of 0, 2.5
            // and 5; a single output row takes source row 0.
            val fy = if (dstRows > 1) j.toFloat() * (srcRows - 1) / (dstRows - 1) else 0f
            // Clamping y0 to srcRows - 2 makes the last output row use y0 = srcRows - 2 with ty =
            // 1, so y1 stays in range. A one-row source uses row 0 twice.
            val y0 = fy.toInt().coerceIn(0, maxOf(0, srcRows - 2))
            val y1 = minOf(y0 + 1, srcRows - 1)
            val ty = fy - y0
            for (i in 0 until dstCols) {
                val fx = if (dstCols > 1) i.toFloat() * (srcCols - 1) / (dstCols - 1) else 0f
                val x0 = fx.toInt().coerceIn(0, maxOf(0, srcCols - 2))
                val x1 = minOf(x0 + 1, srcCols - 1)
                val tx = fx - x0
                // c 0 is x and c 1 is y, each interpolated from the same four neighbours.
                for (c in 0..1) {
                    val v00 = values[(x0 + y0 * srcCols) * 2 + c]
                    val v10 = values[(x1 + y0 * srcCols) * 2 + c]
                    val v01 = values[(x0 + y1 * srcCols) * 2 + c]
                    val v11 = values[(x1 + y1 * srcCols) * 2 + c]
                    out += (v00 * (1 - tx) + v10 * tx) * (1 - ty) + (v01 * (1 - tx) + v11 * tx) * ty
                }
            }
        }
        return out
    }

    /** [rows] x [cols] 点の格子を [dstRows] x [dstCols] 点の格子に取り直す */
    fun resample(values: List<Float>, rows: Int, cols: Int, dstRows: Int, dstCols: Int): List<Float> =
        normalizeGrid(values, cols, rows, dstCols, dstRows)

    /** 点の並びを x, y を交互に並べた値にする */
    fun toOrderedList(points: List<GVector2>): List<Float> = points.flatMap { listOf(it.x, it.y) }
}
