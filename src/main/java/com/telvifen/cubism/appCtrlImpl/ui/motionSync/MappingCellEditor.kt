/*
 * Edits a float table cell through a CSlidableFloat slider whose range comes from the Cubism
 * parameter named in the same row. When editing starts, getTableCellEditorComponent converts the
 * cell value to Float, looks up the row's parameter id in the mapping, sets the slider bounds and
 * value, then commits it. After that, the slider's change, mouse-release and Enter callbacks
 * update the value field and end editing, and each of these paths runs updateAction.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import com.telvifen.cubism.doc.model.motionSync.MotionSyncMappingSetting
import com.telvifen.cubism.doc.model.motionSync.SettingType
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.event.AdjustmentPhase

import java.awt.Component
import java.awt.event.KeyEvent
import javax.swing.AbstractCellEditor
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.TableCellEditor

internal class MappingCellEditor(
    private val mapping: MotionSyncMappingSetting,
    private val type: SettingType,
    ketaV: Int,
    mouseDragScaleV: Float,
    private val indexOfParamID: Int,
    val updateAction: () -> Unit) : AbstractCellEditor(), TableCellEditor {
    private val slider = CSlidableFloat()
    /**
     * This is the last value taken from the slider or the cell, and getCellEditorValue returns it,
     * so the table receives whatever was assigned here last.
     */
    private var value: Float = 0F

    init {
        slider.keta = ketaV
        slider.mouseDragScale = mouseDragScaleV

        slider.jSlidableFieldFloat.valueLabel.horizontalAlignment =
            SwingConstants.LEFT

        slider.jSlidableFieldFloat.textField().horizontalAlignment =
            SwingConstants.LEFT

        // The comparison uses the old value before it is overwritten. A direct update from 0.5 to
        // 0.7 therefore ends editing, while a direct update from 0.5 to 0.5 does not. The end of
        // an adjustment always ends editing.
        slider.onChanged = { x ->
            val speEdit = (x.adjustmentPhase == AdjustmentPhase.END_ADJUSTING) ||
                ((x.adjustmentPhase == AdjustmentPhase.UPDATED_DIRECTLY) && (value != x.value))

            value = x.value

            if (speEdit) super.stopCellEditing()
            updateAction()
        }
        slider.onMouseReleased = { _ -> commitValue(value) }
        slider.onKeyReleased = { x ->
            when (x.keyEvent?.keyCode) {
                KeyEvent.VK_ENTER -> {
                    super.stopCellEditing()
                    updateAction()
                }
            }
        }
    }

    override fun getCellEditorValue(): Any {
        return this.value
    }

    private fun commitValue(value: Float?) {
        if (null != value) this.value = value
        super.fireEditingStopped()
        updateAction()
    }

    override fun getTableCellEditorComponent(table: JTable, value: Any, isSelected: Boolean, row: Int, column: Int): Component {

        val editorValue =
            when (value) {
                is Int -> value.toFloat()
                is Float -> value
                else -> error("illegal state : ")
            }

        // The column at indexOfParamID must hold a String id that exists in
        // mapping.cubismParameters, or else the cast or the !! throws.
        val parameterId = table.getValueAt(row, indexOfParamID) as String
        val param = mapping.cubismParameters.firstOrNull { it.parameterId == parameterId }!!

        when (type) {
            SettingType.Shape -> {
                slider.min = param.min
                slider.max = param.max
            }
            SettingType.Influency -> TODO("Not yet implemented")
        }

        slider.value = editorValue
        commitValue(editorValue)
        return slider.swingComponent
    }
}
