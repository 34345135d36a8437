/*
 * Binds one parameter's value range and track geometry to CoordinateConverter, so callers convert
 * with a single argument. It also picks the key nearest the mouse. ParamLinePainter uses it for
 * every x position it draws.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.util.MathUtil

internal class KeyCoordinateMapper(
    private val maxValue: Double,
    private val minValue: Double,
    private val marginContainWidth: Int,
    val marginLeft: Int,
    private val marginRight: Int,
    val centerY: Int
) {
    /**
     * Recomputed on every read. For example, a container width of 220 with 10-pixel margins on
     * each side gives 200.
     */
    val innerWidth: Int
        get() = marginContainWidth - marginLeft - marginRight

    fun valueToPixel(value: Double): Int = CoordinateConverter.valueToPixel(value, maxValue, minValue, innerWidth, marginLeft)

    fun pixelToValue(pixel: Int, paramRange: CoordinateConverter.ParamRange?): Double = CoordinateConverter.pixelToValue(pixel, maxValue, minValue, innerWidth, marginLeft, paramRange)

    /**
     * Returns -1 when keys is empty or no key lies within 15 pixels. Because the comparison is
     * strict, the first of several equally close keys wins.
     */
    fun findNearestKeyIndex(mouseX: Int, keys: List<Float>): Int {
        var nearestIndex = -1
        var nearestDistance = Float.MAX_VALUE
        val keyPixels = keys.map { valueToPixel(it.toDouble()) }

        keyPixels.forEachIndexed { index, keyX ->
            // 仅按水平方向计算距离
            val distance = MathUtil.distance(keyX, 0, mouseX, 0)

            if (distance < nearestDistance && distance <= 15f) {
                nearestIndex = index
                nearestDistance = distance
            }
        }

        return nearestIndex
    }

    companion object

}
