/*
 * Bundles one parameter slider's limits, key values, display data and press, move, drag and
 * release callbacks. span and range are derived once, at construction, from minValue and maxValue.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.type.CColor

class ParamSliderState(
    val minValue: Float,
    val maxValue: Float,
    val keys: List<Float>,
    val paramName: String,
    val paramId: CParameterId,
    val color: CColor?,
    val onPress: (Float) -> Unit,
    val onMove: (Float) -> Unit,
    val onDrag: (Float) -> Unit,
    val onRelease: (Float) -> Unit,
    private val onParamChange: (CParameterId) -> Unit,
    val valueProvider: () -> Float,
    val view: ParameterSelectionListener?,
    val isLock: Boolean  ,
    val isRepeat: Boolean
) {
    val span = maxValue - minValue

     /**
      * Passed as a clamp to the pixel-to-value conversions, so minValue must not exceed maxValue.
      */
     val range = CoordinateConverter.ParamRange(minValue.toDouble(), maxValue.toDouble())


    /**
     * Passes this slider's own paramId, so callers need not supply it.
     */
    fun notifyParamChanged() {
        onParamChange(paramId)
    }
}
