/*
 * Drives a two-axis control, in which one pointer position sets an X parameter and a Y parameter
 * together. createPane hands the event handlers and one value reader per axis to a
 * RangeTrackState, which CombinedRowPane wraps. Each event with both coordinates present writes
 * them to the two models and to the shared state, then sends one change notice per axis, X first.
 * A press also replaces the marks and the selection with these two parameters, and a release
 * unmarks both.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.xyRange

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.view.palette.parameter.ui.ParameterSelectionListener
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedRowPane
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.RangeTrackState
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model.ParamAttributeSource
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.singleRange.ParamRangeModel

class XYRangeRow(
        private val attribute: ParamAttributeSource,
        private val xModel: ParamRangeModel,
        private val yModel: ParamRangeModel,
        private val paramUi: ParameterSelectionListener,
        private val onValueChanged: (CParameterId) -> Unit
) {

    /**
     * Built once at construction from both models as they are then.
     */
    val pane: CombinedRowPane = CombinedRowPane(createPane())

    /**
     * The handler slots are filled in this order: onDragFirst runs a press, onDragSecond does
     * nothing, onDragEndFirst runs a drag and onDragEndSecond runs a release.
     */
    private fun createPane() =
            RangeTrackState(
                    rangeStart = xModel.min,
                    rangeEnd = xModel.max,
                    keysFirst = xModel.values,
                    nameFirst = xModel.name,
                    paramIdFirst = xModel.paramId,
                    colorFirst = xModel.color,
                    rangeStartSecond = yModel.min,
                    rangeEndSecond = yModel.max,
                    keysSecond = yModel.values,
                    nameSecond = yModel.name,
                    paramIdSecond = yModel.paramId,
                    colorSecond = yModel.color,
                    paramUi = paramUi,
                    isRepeatSecond = attribute.isFolded(),
                    onDragFirst = ::mousePressed,
                    onDragSecond = ::mouseMoved,
                    onDragEndFirst = ::mouseDragged,
                    onDragEndSecond = ::mouseReleased,
                    onParamSelected = onValueChanged,
                    valueProviderFirst = ::getXParamValue,
                    valueProviderSecond = ::getYParamValue,
                    isRepeatFirst = attribute.isVisible()
            )

    private fun mousePressed(x: Float?, y: Float?) = pressParams(x, y)
    private fun mouseMoved(x: Float?, y: Float?) {}
    private fun mouseDragged(x: Float?, y: Float?) = dragParams(x, y)
    private fun mouseReleased(x: Float?, y: Float?) = releaseParams(x, y)

    /**
     * If x or y is null, no value is applied, but the marks and selection still change.
     */
    private fun pressParams(x: Float?, y: Float?) {
        applyValues(x, y, isDragging = true)

        // Both axes are selected after clearing, so a press leaves exactly the X and Y parameters
        // marked; select keeps only its own id marked, so X is marked again after Y.
        attribute.getState().also {
            it.clearMarked()
            it.select(xModel.paramId)
            it.select(yModel.paramId)
            it.mark(xModel.paramId)
        }
    }

    private fun dragParams(x: Float?, y: Float?) = applyValues(x, y, isDragging = true)

    private fun releaseParams(x: Float?, y: Float?) {
        applyValues(x, y, isDragging = false)

        attribute.getState().also {
            it.unmark(xModel.paramId)
            it.unmark(yModel.paramId)
        }
    }

    /**
     * Both coordinates are required; if either is null nothing is written, so one axis is never
     * updated without the other.
     */
    private fun applyValues(x: Float?, y: Float?, isDragging: Boolean) {
        val xParamVal = x ?: return
        val yParamVal = y ?: return
        val state = attribute.getState()

        // The models are updated before the state, so the value readers already return the new
        // pair when setValue and notifyChange run.
        xModel.value = xParamVal
        yModel.value = yParamVal
        state.setValue(xModel.paramId, xParamVal)
        state.setValue(yModel.paramId, yParamVal)
        // The last argument is true only on release, as in the single-axis row.
        state.notifyChange(xModel.paramId, xModel.value, !isDragging)
        state.notifyChange(yModel.paramId, yModel.value, !isDragging)
    }

    private val xValue: Float
        get() = xModel.value

    /**
     * Passed as valueProviderFirst; getYParamValue serves valueProviderSecond the same way.
     */
    private fun getXParamValue(): Float = xValue

    private val yValue: Float
        get() = yModel.value

    private fun getYParamValue(): Float = yValue
}
