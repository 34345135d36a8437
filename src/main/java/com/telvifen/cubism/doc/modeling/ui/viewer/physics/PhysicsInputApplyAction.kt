/*
 * Writes the input editor's settings into the physics input entry whose guid equals inputGuid,
 * then updates the selected table row and closes the dialog. It reads the parameter, source type,
 * scale, weight and reverse flag from the controls and changes that entry. It then calls
 * updatePhysics, copies the values into table columns 1 to 5 and calls notifyChanged. The shared
 * changed flag is set to true only when an entry was actually written.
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

class PhysicsInputApplyAction(
    private val parameterCombo: CComboBox<ParameterComboItem>,
    private val panel: PhysicsPanel,
    private val sourceTypeCombo: CComboBox<CPhysicsSourceType>,
    private val editorPanels: PhysicsEditorPanels,
    private val scaleSlider: CSlidableFloat,
    private val weightSlider: CSlidableInt,
    private val reverseCheckBox: CCheckBox,
    private val tableModel: DefaultTableModel,
    private val table: JTable,
    private val changed: Ref.BooleanRef,
    private val dialog: PhysicsDialog,
    private val inputGuid: CPhysicsDataGuid
) : Function0<Unit> {
    override fun invoke() {
        val selectedParameter = parameterCombo.selectedItem as ParameterComboItem
        val parameter = selectedParameter.item.parameterGuid

        // When the none parameter is selected, nothing is written and the dialog just closes.
        if (parameter != CParameterGuid.none()) {
            // If the parameter, the input list or the matching entry is missing, the method
            // returns before dispose, so the dialog stays open and the data is not changed.
            val originalParam = panel.dataAccessorOf().findParameter(parameter) ?: return
            val original = panel.dataAccessorOf().inputList() ?: return

            val target = original.firstOrNull { it.guid == inputGuid } ?: return

            panel.messageLabel
            val type = sourceTypeCombo.selectedItem as CPhysicsSourceType
            val scale = editorPanels.parseFloatOr(scaleSlider.value)
            val weight = editorPanels.parseIntOr(weightSlider.value)

            target.source = parameter
            target.type = type
            // Each type stores the scale in a different field: translationScale.x,
            // translationScale.y or angleScale. For any other type the entry keeps its old scale,
            // although column 2 still shows the new value.
            when (type) {
                CPhysicsSourceType.SRC_TO_X -> target.translationScale.x = scale
                CPhysicsSourceType.SRC_TO_Y -> target.translationScale.y = scale
                CPhysicsSourceType.SRC_TO_G_ANGLE -> target.angleScale = scale
                else -> Unit
            }
            target.weight = weight.toFloat()
            target.reverse = reverseCheckBox.isSelected
            panel.dataAccessorOf().updatePhysics()

            // The row index comes from the table's current selection, so that row must still be
            // selected when this runs. Column 0 is not changed.
            tableModel.setValueAt(ParameterCellValue(PhysicsParameterItem.from(originalParam)), table.selectedRow, 1)
            tableModel.setValueAt(scale, table.selectedRow, 2)
            tableModel.setValueAt(weight, table.selectedRow, 3)
            tableModel.setValueAt(type, table.selectedRow, 4)
            tableModel.setValueAt(reverseCheckBox.isSelected, table.selectedRow, 5)
            panel.dataAccessorOf().notifyChanged()
            changed.element = true
        }

        dialog.dispose()
    }
}
