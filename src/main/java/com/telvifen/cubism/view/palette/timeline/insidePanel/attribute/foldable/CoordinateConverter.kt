/*
 * Converts between parameter values and horizontal pixel positions on a track that starts at
 * marginLeft and is innerWidth pixels wide. In the plain functions minValue sits at the left edge.
 * In the inverted functions the axis is mirrored, so minValue sits at the right edge. The
 * value-to-pixel functions do not clamp, so values outside minValue..maxValue land outside the
 * track. The pixel-to-value functions can clamp their result to a ParamRange.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

object CoordinateConverter {
     /**
      * Scales the offset from minValue to the track width and then rounds. For example, with min
      * 0, max 10, innerWidth 200, marginLeft 10 and value 2.5, the result is 2.5*200/10 = 50, plus
      * 10, giving 60.
      */
     fun valueToPixel(
        value: Double,            // 要转换的值
        maxValue: Double,         // 最大值（上限）
        minValue: Double,         // 最小值（下限）
        innerWidth: Int,          // 有效像素宽度（不含边距）
        marginLeft: Int           // 左边距
    ): Int {
        // 计算参数范围
        val paramRange = maxValue - minValue

        // 如果可用宽度小于1，返回左边界
        return if (innerWidth < 1 || paramRange == 0.0) {
            // With no usable width or an empty range, every value maps to the left edge.
            marginLeft
        } else {
            // 计算像素坐标并四舍五入，再加上左边距
            ((value - minValue) * innerWidth / paramRange)
                .roundToInt() + marginLeft
        }
    }

    /**
     * Rounds the scaled offset before subtracting it from innerWidth. With the same numbers
     * (0..10, width 200, margin 10), 2.5 gives 200-50+10 = 160, minValue gives 210 and maxValue
     * gives 10.
     */
    fun valueToPixelInverted(
        value: Double,            // 要转换的值
        maxValue: Double,         // 最大值（上限）
        minValue: Double,         // 最小值（下限）
        innerWidth: Int,          // 有效像素宽度（不含边距）
        marginLeft: Int           // 左边距
    ): Int {
        // 计算参数范围
        val paramRange = maxValue - minValue

        // 如果可用宽度小于1，返回右边界
        return if (innerWidth < 1 || paramRange == 0.0) {
            // 计算右边界：左边距 + 有效宽度
            marginLeft + innerWidth
        } else {
            // 计算像素坐标：
            // 1. 计算相对于最小值的百分比
            // 2. 计算像素位置（从右边界开始计算）
            // 3. 四舍五入
            // 4. 加上左边距
            innerWidth - ((value - minValue) * innerWidth / paramRange)
                .roundToInt() + marginLeft
        }
    }

    /**
     * Inverse of valueToPixel. Pixel 60 with min 0, max 10, width 200 and margin 10 gives
     * (60-10)*10/200+0 = 2.5. When the range is empty, every pixel maps to minValue. The early
     * return for width below 1 skips the clamp.
     */
    fun pixelToValue(
        pixel: Int,                        // 要转换的像素值
        maxValue: Double,                  // 最大值
        minValue: Double,                  // 最小值
        innerWidth: Int,                   // 有效像素宽度（不含边距）
        marginLeft: Int,                   // 左边距
        paramRange: ParamRange? // 可选的参数范围限制
    ): Double {
        // 计算参数范围
        val paramRange0 = maxValue - minValue

        // 处理无效像素宽度的情况
        if (innerWidth < 1) return minValue

        // 将像素坐标转换为参数值
        val rawValue = (pixel - marginLeft) * paramRange0 / innerWidth + minValue

        // 如果有范围限制，则应用限制；否则直接返回原始值
        return paramRange?.let {
            // coerceIn throws IllegalArgumentException when min is greater than max, so the
            // ParamRange given here must satisfy min <= max.
            rawValue.coerceIn(it.min, it.max)
        } ?: rawValue
    }

    /**
     * Inverse of valueToPixelInverted. Pixel 160 (0..10, width 200, margin 10) gives a relative
     * offset of 150, then (200-150)*10/200 = 2.5.
     */
    fun pixelToValueInverted(
        pixel: Int,                        // 要转换的像素值
        maxValue: Double,                  // 最大值
        minValue: Double,                  // 最小值
        innerWidth: Int,                   // 有效像素宽度（不含边距）
        marginLeft: Int,                   // 左边距
        paramRange: ParamRange? // 可选的参数范围限制
    ): Double {
        // 计算参数范围
        val paramRange0 = maxValue - minValue

        // 处理无效像素宽度的情况
        if (innerWidth < 1) return minValue

        // 计算相对于左边距的像素位置
        val relativePixel = pixel - marginLeft

        // 将倒置的像素坐标转换为参数值
        // 注意：这里假设最大值对应最左边，最小值对应最右边（倒置效果）
        val rawValue = (innerWidth - relativePixel) * paramRange0 / innerWidth + minValue

        // 如果有范围限制，则应用限制；否则直接返回原始值
        return paramRange?.let {
            rawValue.coerceIn(it.min, it.max)
        } ?: rawValue
    }


    /**
     * 参数范围约束
     */
    data class ParamRange(
        val min: Double,
        val max: Double
    )

}
