/*
 * Turns pointer events on a single-parameter slider into value updates on the shared parameter
 * state. createPane hands the press, drag and release handlers and a value reader to a
 * ParamSliderState, which ParamRowPane wraps. Each event with a non-null position writes that
 * value to the model and then to the state, and sends a change notice. A press also resets the
 * marks and selects this parameter, and a release unmarks it.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.singleRange

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamRowPane
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamSliderState
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.ParamAttributeSource

class SingleRangeRow(
        private val attribute: ParamAttributeSource,
        private val model: ParamRangeModel,
        private val paramUi: ParameterSelectionListener,
        private val onValueChanged: (CParameterId) -> Unit
) {

    /**
     * Built once during construction from the model's fields as they are at that moment.
     */
    val pane: ParamRowPane = ParamRowPane(createPane())

    private fun mousePressed(x: Float?) = pressParam(x)
    private fun mouseMoved(x: Float?) {}
    private fun mouseDragged(x: Float?) = dragParam(x)
    private fun mouseReleased(x: Float?) = releaseParam(x)

    /**
     * The value is applied before selection changes; a null x skips the value update but still
     * clears marks and selects the parameter.
     */
    private fun pressParam(x: Float?) {
        applyValue(x, isDragging = true)

        attribute.getState().also {
            it.clearMarked()
            it.select(model.paramId)
        }
    }

    private fun dragParam(x: Float?) = applyValue(x, isDragging = true)

    /**
     * The final value is sent with the release flag set before the parameter is unmarked.
     */
    private fun releaseParam(x: Float?) {
        applyValue(x, isDragging = false)

        attribute.getState().also {
            it.unmark(model.paramId)
        }
    }

    private fun applyValue(x: Float?, isDragging: Boolean) {
        // A null position returns here, leaving both model and state untouched.
        val newParamValue = x ?: return
        val state = attribute.getState()

        model.value = newParamValue
        state.setValue(model.paramId, newParamValue)
        // The last argument is false for press and drag and true only on release.
        state.notifyChange(model.paramId, model.value, !isDragging)
    }

    private val value: Float get() = model.value

    private fun createPane() =
            ParamSliderState(
                    minValue = model.min,
                    maxValue = model.max,
                    keys = model.values,
                    paramName = model.name,
                    paramId = model.paramId,
                    color = model.color,
                    onPress = ::mousePressed,
                    onMove = ::mouseMoved,
                    onDrag = ::mouseDragged,
                    onRelease = ::mouseReleased,
                    onParamChange = onValueChanged,
                    valueProvider = ::readValue,
                    view = paramUi,
                    isLock = attribute.isVisible(),
                    isRepeat = attribute.isFolded()
            )

    /**
     * Passed as valueProvider, so the slider always reads the model's current value rather than a
     * copy taken at construction.
     */
    private fun readValue(): Float = value
}
