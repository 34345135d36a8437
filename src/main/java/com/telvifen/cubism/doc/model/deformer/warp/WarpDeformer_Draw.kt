/*
 * Draws a warp deformer's current grid as lines and points through a ShapeDrawer each time update
 * is called, not through child entities. It reads the calculated form's positions and draws
 * nothing when hidden or when the array size does not match col and row. Line and point styling
 * comes from the shared Setting object.
 */
package com.telvifen.cubism.doc.model.deformer.warp

import com.telvifen.graphics3d.colormesh.ShapeDrawer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.sceneGraph.GSceneGraph
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CColor

/**
 * ワープデフォーマの格子（いまのフォームの格子点と、それを結ぶ線）を描く。
 */
class WarpDeformer_Draw(val deformer: CWarpDeformer) : GEntity(deformer.entityName + " Gui") {

    init {
        // 格子は自分の描画命令で描く
        setIgnoreGroupRenderer(true)
    }

    /**
     * 格子を [drawCommands] に描く。[isVisible] が false か、デフォーマが非表示なら描かない。
     */
    fun update(graph: GSceneGraph, drawCommands: ShapeDrawer, isVisible: Boolean) {
        if (!isVisible || !deformer.source.isVisibleInHierarchy()) return
        val col = deformer.source.col
        val row = deformer.source.row
        val p = deformer.calculatedForm.positions
        // Guards the index math in pt. For example, 5 × 5 cells need 72 floats.
        if (p.size != (col + 1) * (row + 1) * 2) return

        fun pt(i: Int, j: Int): GVector2 {
            // Point (i, j) row by row. For example, col 5 and point (2, 1) give (2 + 6) × 2 = 16.
            val k = (i + j * (col + 1)) * 2
            return GVector2(p[k], p[k + 1])
        }

        val z = Setting.z
        for (j in 0..row) {
            for (i in 0..col) {
                // Each point draws a line to its right neighbor and one to its lower neighbor,
                // skipping the last column and the last row, so each grid edge is drawn once.
                if (i < col) drawCommands.drawLine2D(pt(i, j), pt(i + 1, j), Setting.lineColor, Setting.lineWidth, z)
                if (j < row) drawCommands.drawLine2D(pt(i, j), pt(i, j + 1), Setting.lineColor, Setting.lineWidth, z)
            }
        }
        // Points are drawn in a second pass, so every point command comes after all line commands.
        for (j in 0..row) {
            for (i in 0..col) {
                val v = pt(i, j)
                drawCommands.drawPoint(v.x, v.y, z, Setting.pointColor, Setting.pointSize)
            }
        }
    }

    /**
     * 設定
     */
    @Suppress("MemberVisibilityCanPrivate")
    object Setting {

        @FloatDef(min = 0f, max = 10f, sliderStep = 0.01f, order = 100)
        var lineWidth = 1f

        @ObjectDef(order = 110)
        var lineColor = CColor(0f, 0.6f, 0.3f, 0.8f)

        @FloatDef(min = 0f, max = 20f, sliderStep = 0.1f, order = 120)
        var pointSize = 5f

        @ObjectDef(order = 130)
        var pointColor = CColor(0f, 0.6f, 0.3f, 1f)

        /** 描く奥行き */
        var z = 10f
    }
}
