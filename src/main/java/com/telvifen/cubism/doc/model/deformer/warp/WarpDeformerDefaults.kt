/*
 * Builds evenly spaced default grid points for a warp form from a Bezier warp state's grid, in the
 * parent deformer's local coordinates.
 */
package com.telvifen.cubism.doc.model.deformer.warp

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.extension.warpBezier.BezierWarpState
import com.telvifen.graphics3d.type.GVector2

/**
 * Bezier 編集を使わないときのワープデフォーマの既定値。
 */
object WarpDeformerDefaults {

    /**
     * [form] の格子の分割数で、[state] の格子（キャンバス座標）の上に等間隔に並べた点を、
     * 親のデフォーマのローカル座標で返す（x, y を交互に、行ごとに）。
     */
    fun computeDefaultLocalPoints(model: CModel, form: CWarpDeformerForm, state: BezierWarpState): FloatArray {
        val col = form.source.col
        val row = form.source.row
        val parent = model.getDeformer(form.source.targetDeformerGuid)
        // The array holds (col+1)×(row+1)×2 floats. For example, col 2 and row 1 give 12.
        val ret = FloatArray((col + 1) * (row + 1) * 2)
        val pt = FloatArray(2)
        for (j in 0..row) {
            for (i in 0..col) {
                // Samples the state grid at the fractions i/col and j/row, each running from 0 to
                // 1.
                state.simpleGrid.getPt(i.toFloat() / col, j.toFloat() / row, pt)
                val canvas = GVector2(pt[0], pt[1])
                // Without a parent deformer, the canvas point is used as it is.
                val local = parent?.transformCanvasToLocal(canvas) ?: canvas
                // Index of point (i, j), row by row. For example, col 2 and point (1, 1) give (1 +
                // 3) × 2 = 8.
                val k = (i + j * (col + 1)) * 2
                ret[k] = local.x
                ret[k + 1] = local.y
            }
        }
        return ret
    }
}
