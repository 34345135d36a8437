/*
 * Writes the output editor's settings into the physics output entry whose guid equals outputGuid,
 * then updates the selected table row and closes the dialog. The values come from the parameter
 * combo, the vertex index, scale and weight sliders, the source type combo and the reverse
 * checkbox. After they are written, updatePhysics runs before the table is filled, and
 * notifyChanged follows. The shared changed flag becomes true only after a successful write.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.PhysicsDialog
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.ParameterComboItem
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.PhysicsEditorPanels
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.ParameterCellValue
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.PhysicsParameterItem
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPhysicsDataGuid
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.control.CSlidableInt
import javax.swing.JTable
import javax.swing.table.DefaultTableModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class PhysicsOutputApplyAction(
    private val parameterCombo: CComboBox<ParameterComboItem>,
    private val panel: PhysicsPanel,
    private val editorPanels: PhysicsEditorPanels,
    private val vertexIndexSlider: CSlidableInt,
    private val scaleSlider: CSlidableFloat,
    private val weightSlider: CSlidableInt,
    private val sourceTypeCombo: CComboBox<CPhysicsSourceType>,
    private val reverseCheckBox: CCheckBox,
    private val tableModel: DefaultTableModel,
    private val outputGuid: CPhysicsDataGuid,
    private val table: JTable,
    private val changed: Ref.BooleanRef,
    private val dialog: PhysicsDialog
) : Function0<Unit> {
    override fun invoke() {
        val selectedParameter = parameterCombo.selectedItem as ParameterComboItem
        val parameter = selectedParameter.item.parameterGuid

        // When the none parameter is selected, nothing is written and the dialog just closes.
        if (parameter != CParameterGuid.none()) {
            // If the parameter, the output list or the matching entry is missing, the method
            // returns early and skips dispose, so the dialog stays open.
            val originalParam = panel.dataAccessorOf().findParameter(parameter) ?: return
            val original = panel.dataAccessorOf().outputList() ?: return

            val target = original.firstOrNull { it.guid == outputGuid } ?: return

            panel.messageLabel
            val vertexIndex = editorPanels.parseIntOr(vertexIndexSlider.value)
            val scale = editorPanels.parseFloatOr(scaleSlider.value)
            val weight = editorPanels.parseIntOr(weightSlider.value)
            val type = sourceTypeCombo.selectedItem as CPhysicsSourceType

            target.destination = parameter
            target.vertexIndex = vertexIndex
            // Unlike PhysicsInputApplyAction, any type other than the three listed stores the
            // scale in translationScale.x, so the entry always keeps the new scale.
            when (type) {
                CPhysicsSourceType.SRC_TO_X -> target.translationScale.x = scale
                CPhysicsSourceType.SRC_TO_Y -> target.translationScale.y = scale
                CPhysicsSourceType.SRC_TO_G_ANGLE -> target.angleScale = scale
                else -> target.translationScale.x = scale
            }
            target.weight = weight.toFloat()
            target.type = type
            target.reverse = reverseCheckBox.isSelected
            panel.dataAccessorOf().updatePhysics()

            // Columns 0 to 8 of the selected row are rewritten, so that row must still be selected
            // when this runs.
            tableModel.setValueAt(outputGuid, table.selectedRow, 0)
            tableModel.setValueAt(ParameterCellValue(PhysicsParameterItem.from(originalParam)), table.selectedRow, 1)
            tableModel.setValueAt(vertexIndex, table.selectedRow, 2)
            tableModel.setValueAt(scale, table.selectedRow, 3)
            tableModel.setValueAt(weight, table.selectedRow, 4)
            tableModel.setValueAt(type, table.selectedRow, 5)
            tableModel.setValueAt(reverseCheckBox.isSelected, table.selectedRow, 6)
            // Columns 7 and 8 are read back from the entry after updatePhysics, so they show
            // whatever that call left in valueBelowMinimum and valueExceededMaximum.
            tableModel.setValueAt(target.valueBelowMinimum, table.selectedRow, 7)
            tableModel.setValueAt(target.valueExceededMaximum, table.selectedRow, 8)
            panel.dataAccessorOf().notifyChanged()
            changed.element = true
        }

        dialog.dispose()
    }
}
