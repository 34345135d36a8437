/*
 * Draws a square grid of lines over a rectangle for the canvas, with the spacing read from the
 * shared GridSetting object. GridSetting clamps every new size to the companion's limits and bumps
 * version on each update, so holders can compare versions and call setupGrid again when the
 * spacing changed.
 */
package com.telvifen.cubism.view.context.gridPanel

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.graphics3d.geometry.GSimpleLinesEntity
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2

/**
 * キャンバスに重ねる方眼。間隔は [GridSetting.gridSize]（キャンバスのピクセル）、色は開発設定の方眼の色。
 */
class GridPanelEntity(name: String = "Grid Panel") : GSimpleLinesEntity(name, BuiltinShaders.simpleLine) {

    /** 方眼の設定（全てのビューで共有） */
    object GridSetting {
        val instance get() = this

        /** 方眼の間隔（ピクセル） */
        var gridSize: Int = 100
            private set

        /** 変わるたびに増える（方眼を作り直す目安） */
        var version: Int = 0
            private set

        fun updateGridSize(size: Int) {
            // The size is clamped to 8..4096 (updateGridSize(2) stores 8, updateGridSize(5000)
            // stores 4096), and version increases even when the clamped size equals the old one.
            gridSize = size.coerceIn(minGridSize(), maxGridSize())
            version++
        }
    }

    /**
     * rect の範囲に方眼を作る。
     */
    fun setupGrid(rect: GRectF) {
        val size = GridSetting.gridSize.toFloat()
        val lines = ArrayList<List<GVector2>>()
        var x = rect.x
        // The 0.001 slack keeps the closing line when float steps land just past the edge; x = 0,
        // width 200, size 100 gives vertical lines at 0, 100 and 200.
        while (x <= rect.x + rect.width + 0.001f) {
            lines.add(listOf(GVector2(x, rect.y), GVector2(x, rect.y + rect.height)))
            x += size
        }
        var y = rect.y
        while (y <= rect.y + rect.height + 0.001f) {
            lines.add(listOf(GVector2(rect.x, y), GVector2(rect.x + rect.width, y)))
            y += size
        }
        setupLineFromLines(lines, AppSetting.DeveloperSetting.gridSelectColor, 1f, BuiltinShaders.simpleLine, 3)
    }

    companion object {
        /** 方眼の間隔の最小（ピクセル） */
        fun minGridSize(): Int = 8

        /** 方眼の間隔の最大（ピクセル） */
        fun maxGridSize(): Int = 4096
    }
}
