/*
 * Paints one parameter's track. It draws a line with end ticks, an icon pair at each key, a hover
 * icon at the key nearest the mouse and a state icon at the current value. Every x position comes
 * from KeyCoordinateMapper, and every icon is centred on centerY.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.graphics.CImage
import com.telvifen.ui.CPainter

/**
 * 参数轨道绘制（显示用）
 */
internal class ParamLinePainter(
    private val graphics: CPainter,
    private val paramState: ParamState,
    private val coordinates: KeyCoordinateMapper
) {
    fun draw(
        paramValue: Double,
        mouseState: MouseState
    ) {
        val leftX = coordinates.marginLeft
        val centerY = coordinates.centerY
        val trackWidth = coordinates.innerWidth

        // Computed once so that the hover check and the state icon use the same pixel.
        val paramX = coordinates.valueToPixel(paramValue)


        // The call order is the paint order. The track goes first so icons cover it, and the state
        // icon goes last so it stays on top of key and hover icons.
        drawTrack(leftX, trackWidth, centerY)
        drawKeyIcons(centerY)
        drawMouseHint(mouseState, paramX, centerY)
        drawStateImage(paramX, centerY)
    }

    private fun drawStateImage(paramX: Int, centerY: Int) {
        val stateIcon = KeyImages.selectIcon(paramState.isLock, paramState.isRepeat)
        drawImageCentered(stateIcon, paramX, centerY)
    }

    private fun drawMouseHint(
        mouseState: MouseState,
        paramX: Int,
        centerY: Int
    ) {
        // findNearestKeyIndex returns -1 when nothing is near, and getOrNull turns that into null,
        // so no hint is drawn.
        mouseState.mouseCurrentPosition?.let { mouseX ->
            val nearestIndex = coordinates.findNearestKeyIndex(mouseX, paramState.allKeys)
            paramState.allKeys.getOrNull(nearestIndex)?.let { nearestValue ->
                val nearestX = coordinates.valueToPixel(nearestValue.toDouble())
                // The hover icon is skipped when the nearest key is at the current value's pixel,
                // because the state icon is drawn there.
                if (nearestX != paramX) {
                    drawImageCentered(KeyImages.hoverIcon as CImage, nearestX, centerY)
                }
            }
        }
    }

    private fun drawKeyIcons(centerY: Int) {
        paramState.allKeys.forEach { keyValue ->
            val keyX = coordinates.valueToPixel(keyValue.toDouble())
            // At each key the overlay icon is drawn over the lock icon.
            drawImageCentered(KeyImages.lockIcon as CImage, keyX, centerY)
            drawImageCentered(KeyImages.overlayIcon as CImage, keyX, centerY)
        }
    }

    private fun drawTrack(startX: Int, width: Int, centerY: Int) {
        val endX = startX + width
        graphics.setColor(PaletteColors.ColorChoice.lineColor)
        graphics.drawLine(startX, centerY, endX, centerY)
        // The end ticks are 7 pixels tall, spanning centerY-3 to centerY+3.
        graphics.drawLine(startX, centerY - 3, startX, centerY + 3)
        graphics.drawLine(endX, centerY - 3, endX, centerY + 3)
    }

    /**
     * Halves with integer division. For example, a 9x9 icon centred at (100, 50) is drawn from
     * (96, 46).
     */
    private fun drawImageCentered(image: CImage, x: Int, y: Int) {
        val iconWidth = image.width
        val iconHeight = image.height
        graphics.drawImage(image, x - iconWidth / 2, y - iconHeight / 2)
    }
}
