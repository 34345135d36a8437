/*
 * Maps between data values and pixel positions for an attribute graph. The first value range runs
 * along the horizontal axis and the second along the vertical axis. The drawable area is the
 * container size minus the side margins; for example, a width of 200 with margins of 10 and 20
 * gives 170. Each conversion delegates to CoordinateConverter with that area and the left or top
 * margin as offset, and the vertical conversions use its inverted variants. findNearestPoint
 * projects value lists to screen positions and picks the one closest to the mouse.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.CoordinateConverter

import kotlin.math.sqrt

/**
 * アトリビュートグラフペイント用の汎用的な座標変換クラス
 */
class GraphCoordinateMapper(
    private val maxValueFirst: Double,
    private val minValueFirst: Double,
    private val maxValueSecond: Double,
    private val minValueSecond: Double,
    private val marginContainWidth : Int,
    private val marginContainHeight : Int,
    private val marginLeft : Int,
    private val marginRight : Int,
    private val marginTop : Int,
    private val marginBottom : Int
) {
    /**
     * 左マージン
     */
    fun getMarginLeft() = marginLeft

    /**
     * 上マージン
     */
    fun getMarginTop() = marginTop

    /**
     * 値→ピクセル（X軸）の変換処理
     */
    fun valueToX(value: Double): Int =
        CoordinateConverter.valueToPixel(
            value,
            maxValueFirst,
            minValueFirst,
            getContentWidth(),
            marginLeft)

    /**
     * 値→ピクセル（Y軸）の変換処理
     */
    fun valueToY(value: Double): Int =
        CoordinateConverter.valueToPixelInverted(
            value,
            maxValueSecond,
            minValueSecond,
            getContentHeight(),
            marginTop)

    /**
     * ピクセル→値（X軸）の変換処理
     */
    fun xToValue(pixel: Int, paramRange: CoordinateConverter.ParamRange?): Double =
        CoordinateConverter.pixelToValue(
            pixel,
            maxValueFirst,
            minValueFirst,
            getContentWidth(),
            marginLeft,
            paramRange)

    /**
     * ピクセル→値（Y軸）の変換処理
     */
    fun yToValue(pixel: Int, paramRange: CoordinateConverter.ParamRange?): Double =
        CoordinateConverter.pixelToValueInverted(
            pixel,
            maxValueSecond,
            minValueSecond,
            getContentHeight(),
            marginTop,
            paramRange)

    /**
     * グラフエリアの幅
     */
    fun getContentWidth(): Int = marginContainWidth - marginLeft - marginRight

    /**
     * グラフエリアの高さ
     */
    fun getContentHeight(): Int = marginContainHeight - marginTop - marginBottom

    /**
     * マウスの位置に一番近いポイントを判定するメソッド
     *
     * @param mouseX マウスのX座標
     * @param mouseY マウスのY座標
     * @param xs X軸の値のリスト
     * @param ys Y軸の値のリスト
     * @return 15ピクセル以内で最も近い点の(xsのインデックス, ysのインデックス)。見つからなければ(-1, -1)
     */
    fun findNearestPoint(mouseX: Int, mouseY: Int, xs: List<Float>, ys: List<Float>): Pair<Int, Int> {
        // (-1, -1) stays the result when either list is empty or no point lies within 15 pixels.
        var closestPoint = Pair(-1, -1)
        var minDistance = Float.MAX_VALUE

        // Values are converted to pixels once, before the nested loop.
        val screenXs = xs.map { valueToX(it.toDouble()) }
        val screenYs = ys.map { valueToY(it.toDouble()) }

        // Every x value is paired with every y value, so the lists act as grid axes and need not
        // have equal length.
        for ((yIndex, screenY) in screenYs.withIndex()) {
            for ((xIndex, screenX) in screenXs.withIndex()) {
                // Example: a point at (13, 20) with the mouse at (10, 16) gives sqrt(9 + 16) = 5,
                // which is within the 15-pixel limit.
                val distance = sqrt(((screenX - mouseX) * (screenX - mouseX) + (screenY - mouseY) * (screenY - mouseY)).toFloat())
                // The strict less-than keeps the first pair found on a tie, scanning y in the
                // outer loop and x in the inner loop.
                if (distance < minDistance && distance <= 15f) {
                    minDistance = distance
                    closestPoint = Pair(xIndex, yIndex)
                }
            }
        }

        return closestPoint
    }

    companion object {

    }
}
