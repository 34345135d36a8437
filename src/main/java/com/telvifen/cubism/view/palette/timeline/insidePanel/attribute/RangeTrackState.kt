/*
 * Holds what a two-axis range track needs for each parameter: its value range, key positions,
 * name, id, optional colour, drag and drag-end callbacks, and a live value provider. Widths and
 * ParamRange objects are computed once at construction from the range bounds, so different bounds
 * need a new instance. Selection is reported only through notifySelected, since its callback is
 * private.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.CoordinateConverter
import com.telvifen.type.CColor

/**
 * 两个参数轴共用的状态容器。
 */
class RangeTrackState(
    val rangeStart: Float,
    val rangeEnd: Float,
    val keysFirst: List<Float>,
    val nameFirst: String,
    val paramIdFirst: CParameterId,
    val colorFirst: CColor?,
    val rangeStartSecond: Float,
    val rangeEndSecond: Float,
    val keysSecond: List<Float>,
    val nameSecond: String,
    val paramIdSecond: CParameterId,
    val colorSecond: CColor?,
    val onDragFirst: (Float, Float) -> Unit,
    val onDragSecond: (Float, Float) -> Unit,
    val onDragEndFirst: (Float, Float) -> Unit,
    val onDragEndSecond: (Float, Float) -> Unit,
    private val onParamSelected: (CParameterId) -> Unit,
    val valueProviderFirst: () -> Float,
    val valueProviderSecond: () -> Float,
    val paramUi: ParameterSelectionListener?,
    val isRepeatFirst: Boolean,
    val isRepeatSecond: Boolean,

    ) {

    /**
     * Span of the first axis: a range of -1 to 1 gives 2, and reversed bounds give a negative
     * width.
     */
    val widthFirst = rangeEnd - rangeStart

    val widthSecond = rangeEndSecond - rangeStartSecond

    val rangeFirst = CoordinateConverter.ParamRange(rangeStart.toDouble(), rangeEnd.toDouble())

    val rangeSecond = CoordinateConverter.ParamRange(rangeStartSecond.toDouble(), rangeEndSecond.toDouble())

    /**
     * 通知上层“当前选中的是第一个参数”。
     */
    fun notifySelected() {
        // Always reports the first parameter; the second id is never passed here.
        onParamSelected.invoke(paramIdFirst)
    }
}
