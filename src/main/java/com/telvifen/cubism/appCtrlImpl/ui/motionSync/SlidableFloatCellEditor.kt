/*
 * Edits a float table cell with a CSlidableFloat slider whose range is fixed when the editor is
 * constructed. Opening the editor turns an Int or Float cell value into Float, puts it on the
 * slider and commits it. Slider changes, mouse release and Enter then update the value field, end
 * editing and run updateAction. It follows the same steps as MappingCellEditor without the per-row
 * parameter lookup, and as an open class it exposes slider to subclasses and callers.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.event.AdjustmentPhase

import java.awt.Component
import java.awt.event.KeyEvent
import javax.swing.AbstractCellEditor
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.TableCellEditor

internal open class SlidableFloatCellEditor(
    minV: Float,
    maxV: Float,
    ketaV: Int,
    mouseDragScaleV: Float,
    val updateAction: () -> Unit) : AbstractCellEditor(), TableCellEditor {
    val slider = CSlidableFloat()
    private var value: Float = 0F

    init {
        slider.min = minV
        slider.max = maxV
        slider.keta = ketaV
        slider.mouseDragScale = mouseDragScaleV

        slider.jSlidableFieldFloat.valueLabel.horizontalAlignment =
            SwingConstants.LEFT

        slider.jSlidableFieldFloat.textField().horizontalAlignment =
            SwingConstants.LEFT

        // speEdit is computed against the stored value before that value is overwritten. A direct
        // update to the value already held does not stop editing, while the end of an adjustment
        // always does.
        slider.onChanged = { x ->

            val speEdit = (x.adjustmentPhase
                == AdjustmentPhase.END_ADJUSTING) || ((x.adjustmentPhase == AdjustmentPhase.UPDATED_DIRECTLY)
                && (value != x.value))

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

    /**
     * Listeners are notified through AbstractCellEditor before updateAction runs, and by then the
     * new value is already stored for getCellEditorValue.
     */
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

        slider.value = editorValue
        commitValue(editorValue)
        return slider.swingComponent
    }
}
