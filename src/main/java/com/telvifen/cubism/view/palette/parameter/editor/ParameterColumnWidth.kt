/*
 * Computes a parameter column's pixel width from the wider of the min and max value labels. Each
 * label is measured as a CLabel's enoughWidth plus padding, and the result is capped at 70 plus
 * padding. The isMacFlagK flag selects the larger scaled padding.
 */
package com.telvifen.cubism.view.palette.parameter.editor

import com.telvifen.ui.control.CLabel
import com.telvifen.util.ResourceUtils

object ParameterColumnWidth {
    private const val BASE_WIDTH = 40
    private const val PADDING = 6
    private var PADDING_SCALED = 12

    val baseWidth
        get() = BASE_WIDTH

    fun computeWidth(minValue: Float, maxValue: Float): Int {
        val minValueWidth = measureWidth(minValue)
        var maxValueWidth = measureWidth(maxValue)
        if (minValueWidth > maxValueWidth) {
            maxValueWidth = minValueWidth
        }

        // For example, with the flag off, a label 50 px wide measures 56, which is under the cap
        // of 76, so 56 is returned.
        if (ResourceUtils.instance.isMacFlagK) {
            if (maxValueWidth > maxWidthScaled) {
                return maxWidthScaled
            }
        } else {
            if (maxValueWidth > maxWidth) {
                return maxWidth
            }
        }
        return maxValueWidth
    }

    private fun measureWidth(value: Float): Int {
        val label = CLabel()

        label.text = value.toString()

        return if (ResourceUtils.instance.isMacFlagK) {
            label.enoughWidth + PADDING_SCALED
        } else {
            label.enoughWidth + PADDING
        }
    }

    private val maxWidth = 70 + PADDING
    private val maxWidthScaled = 70 + PADDING_SCALED
}
