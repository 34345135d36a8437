/*
 * Paints the checkerboard shown behind semi-transparent colors, with the cell size taken from the
 * chosen target.
 */
package com.telvifen.util

import java.awt.Color
import java.awt.Graphics

/**
 * 描画の補助
 */
object GraphicsUtils {
    /** 透明部分の市松模様を描く対象 (マスの大きさが違う) */
    enum class TransparencyTarget(val cellSize: Int) {
        COLOR_BUTTON(4)
    }

    private val LIGHT = Color(255, 255, 255)
    private val DARK = Color(204, 204, 204)

    /** 半透明の色の下地になる市松模様を (x, y, width, height) に描く */
    fun drawTransparencyBackground(g: Graphics, x: Int, y: Int, width: Int, height: Int, target: TransparencyTarget) {
        val cell = target.cellSize
        val oldColor = g.color
        var row = 0
        var cy = y
        // Rows and columns step one cell at a time, and the last row and column are clipped to the
        // rectangle; with cell 4 and width 10 the cells are 4, 4 and 2 wide.
        while (cy < y + height) {
            val h = minOf(cell, y + height - cy)
            var col = 0
            var cx = x
            while (cx < x + width) {
                // The parity of row plus column alternates the colors, so the top-left cell is
                // always light.
                g.color = if ((row + col) % 2 == 0) LIGHT else DARK
                g.fillRect(cx, cy, minOf(cell, x + width - cx), h)
                cx += cell
                col++
            }
            cy += cell
            row++
        }
        g.color = oldColor
    }
}
