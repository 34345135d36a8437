/*
 * Paints a two-parameter grid panel onto a CPainter. draw reads the key lists from
 * CombinedParamState and turns values into pixels through GraphCoordinateMapper. It then paints
 * the frame, dashed key lines, key icons at every key crossing, a hover icon near the mouse, and
 * the status icon at the current values. Each pass draws over the earlier ones, so the call order
 * in draw decides what ends up on top. The renderer only reads the state and the mapper. The
 * dashed stroke is put back to the previous stroke once the key lines are drawn, but the grid line
 * colour it sets is left on the painter.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.KeyImages
import com.telvifen.graphics.CImage
import com.telvifen.ui.CPainter
import java.awt.BasicStroke

/**
 * 组合参数面板的绘制入口。
 *
 * 它负责画外框、虚线、Key 图标，以及鼠标附近交点的高亮，
 * 但不会直接改 Key 数据。
 */
class CombinedParamRenderer(
    private val graphics: CPainter,
    private val state: CombinedParamState,
    private val mapper: GraphCoordinateMapper
) {

    /**
     * 主绘制流程。
     */
    fun draw(
        valueFirst: Double,
        valueSecond: Double,
        mouseState: CombinedMouseState
    ) {
        // The current first value gives the pixel column and the second value gives the row where
        // the status icon goes; the hover point is compared against them.
        val currentCol = mapper.valueToX(valueFirst)
        val currentRow = mapper.valueToY(valueSecond)

        val contentWidth = mapper.getContentWidth()
        val contentHeight = mapper.getContentHeight()

        val startX = mapper.getMarginLeft()
        val startY = mapper.getMarginTop()

        val keysTop = state.allKeysFirst
        val keysBottom = state.allKeysSec

        // Order matters: frame first, then dashed lines, then key icons, hover and status, so the
        // status icon sits over everything drawn at the same spot.
        drawFrame(
            startX,
            contentWidth,
            startY,
            contentHeight
        )

        drawRepeatLines(
            startX,
            contentWidth,
            startY,
            contentHeight,
            keysTop,
            keysBottom
        )

        // Bottom keys are passed first here; drawCrossGrid names them yList but still maps the top
        // keys to columns and the bottom keys to rows.
        drawCrossGrid(
            keysBottom,
            keysTop
        )

        drawSelectedCell(
            mouseState,
            keysTop,
            keysBottom,
            currentCol,
            currentRow
        )

        drawStatus(
            currentCol,
            currentRow
        )
    }

    /**
     * 在当前参数值所在位置绘制锁定/重复的状态图标。
     */
    private fun drawStatus(
        currentCol: Int,
        currentRow: Int
    ) {
        // Chooses the icon from the lock flag and from whether either axis repeats.
        val status = KeyImages.selectIcon(
            state.isLock,
            state.isRepeatFirst || state.isRepeatSecond
        )

        drawImage(
            status,
            currentCol,
            currentRow
        )
    }

    /**
     * 绘制离鼠标最近的交点图标，与当前位置重合时不画。
     */
    private fun drawSelectedCell(
        mouseState: CombinedMouseState,
        keysTop: List<Float>,
        keysBottom: List<Float>,
        currentCol: Int,
        currentRow: Int
    ) {
        // No hover icon is drawn while either mouse coordinate is unknown.
        val x = mouseState.mouseCurrentPositionX ?: return
        val y = mouseState.mouseCurrentPositionY ?: return

        val (nearIndex, biggerIndex) = mapper.findNearestPoint(
            x,
            y,
            keysTop,
            keysBottom
        )

        // getOrNull turns an out-of-range index, for example one into an empty key list, into an
        // early return instead of an exception.
        val selectedCol = keysTop.getOrNull(nearIndex)?.let { toColumn(it.toDouble()) } ?: return
        val selectedRow = keysBottom.getOrNull(biggerIndex)?.let { toRow(it.toDouble()) } ?: return

        // Skipped when the nearest crossing is the current value's spot, so the hover icon is not
        // stacked under the status icon there.
        if (selectedCol != currentCol || selectedRow != currentRow) {
            drawImage(
                KeyImages.hoverIcon,
                selectedCol,
                selectedRow
            )
        }
    }

    /**
     * 渲染常规 Key 图标。
     */
    private fun drawCrossGrid(
        yList: List<Float>,
        xList: List<Float>
    ) {
        val columnData = yList
        val rowData = xList

        // Every pair of a top key (column) and a bottom key (row) gets icons, so 3 top keys and 2
        // bottom keys give 6 crossings.
        columnData.forEach { y ->
            rowData.forEach { x ->
                val column = toColumn(x.toDouble())
                val row = toRow(y.toDouble())

                drawImage(
                    KeyImages.lockIcon,
                    column,
                    row
                )

                // The overlay is drawn after the lock icon at the same centre, so it sits on top
                // of it.
                drawImage(
                    KeyImages.overlayIcon,
                    column,
                    row
                )
            }
        }
    }

    /**
     * 在每个 Key 的位置绘制虚线。
     */
    private fun drawRepeatLines(
        startX: Int,
        totalWidth: Int,
        startY: Int,
        totalHeight: Int,
        topKeys: List<Float>,
        bottomKeys: List<Float>
    ) {
        val gridLineColor = PaletteColors.colorChoice.gridLine()

        // Width 1 with a single dash length of 2 gives lines of 2 pixels on and 2 off.
        val dashed = BasicStroke(
            1f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_BEVEL,
            0f,
            floatArrayOf(2f),
            0f
        )

        val endX = startX + totalWidth
        val endY = startY + totalHeight

        // Saved so the dashed stroke does not carry over into later drawing on the shared painter.
        val oldStroke =
            graphics.getStroke()

        graphics.setStroke(dashed)

        graphics.setColor(gridLineColor)

        // Top keys become vertical lines spanning the full content height; bottom keys become
        // horizontal lines spanning the full width.
        topKeys.forEach { key ->
            val col = toColumn(key.toDouble())

            graphics.drawLine(
                col,
                startY,
                col,
                endY
            )
        }

        bottomKeys.forEach { key ->
            val row = toRow(key.toDouble())

            graphics.drawLine(
                startX,
                row,
                endX,
                row
            )
        }

        graphics.setStroke(oldStroke)
    }

    /**
     * 绘制整个面板外框。
     */
    private fun drawFrame(
        startX: Int,
        totalWidth: Int,
        startY: Int,
        totalHeight: Int
    ) {
        // Right and bottom edges: startX 10 with width 100 gives endX 110.
        val endX = startX + totalWidth
        val endY = startY + totalHeight

        graphics.setColor(
            PaletteColors.colorChoice.gridLine()
        )

        // Drawn with whatever stroke the painter holds at this point, because the dashed stroke is
        // only set later, inside drawRepeatLines.
        graphics.drawLine(
            startX,
            startY,
            endX,
            startY
        )

        graphics.drawLine(
            startX,
            endY,
            endX,
            endY
        )

        graphics.drawLine(
            startX,
            startY,
            startX,
            endY
        )

        graphics.drawLine(
            endX,
            startY,
            endX,
            endY
        )
    }

    /**
     * 参数值转到屏幕坐标。
     */
    private fun toColumn(value: Double): Int {
        return mapper.valueToX(value)
    }

    /**
     * Y 方向坐标转换。
     */
    private fun toRow(value: Double): Int {
        return mapper.valueToY(value)
    }

    /**
     * 中心对齐绘制，避免 key 点因为图片宽高不同而偏移。
     */
    private fun drawImage(
        image: CImage,
        left: Int,
        top: Int
    ) {
        // Shifts the image by half its size so the given point becomes its centre: a 16x16 icon at
        // (50, 40) is drawn from (42, 32), and integer division rounds odd sizes down (15 gives
        // 7).
        graphics.drawImage(
            image,
            left - image.width / 2,
            top - image.height / 2
        )
    }
}
