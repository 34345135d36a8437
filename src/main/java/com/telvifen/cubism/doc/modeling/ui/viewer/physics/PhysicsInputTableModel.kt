/*
 * Table model for the physics input list that writes each cell edit through to the matching input
 * in the editor's model. Every row is tied to its input by the GUID stored in the row's GUID
 * column. Each edit that changes an input is bracketed by editor.beginEdit() before the change and
 * the model's commit() after it. Only then is the cell value stored. Weight edits and type changes
 * are bounded so that the weights of all inputs of one type never sum past the controller's
 * maxTotalWeight.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsUIBase.PhysicsPresetItem
import com.telvifen.type.CPhysicsDataGuid
import com.telvifen.util.UUOption
import java.util.Vector
import javax.swing.table.DefaultTableModel

internal class PhysicsInputTableModel(data: Vector<Vector<Any?>>, columnNames: Vector<Any?>, private val editor: PhysicsInputEditor) : DefaultTableModel(data, columnNames) {
  override fun isCellEditable(
      row: Int,
      column: Int): Boolean {
    // Only columns after the GUID column are editable, so the GUID column and any columns before
    // it are read-only.
    return column > PhysicsInputEditor.guidColumn()
  }

  override fun getColumnClass(columnIndex: Int): Class<*> {
    if (columnIndex == PhysicsInputEditor.typeColumn() || columnIndex == PhysicsInputEditor.nameColumn()) {
      // The class comes from the value in row 0, so these columns report the class of whatever the
      // first row holds.
      return getValueAt(0, columnIndex).javaClass
    }

    return super.getColumnClass(columnIndex)
  }

  override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
    if (columnIndex == PhysicsInputEditor.guidColumn() || columnIndex == PhysicsInputEditor.nameColumn()) {
      // The GUID and name columns are stored as given, without touching the model.
      super.setValueAt(aValue, rowIndex, columnIndex)
    } else if (columnIndex == PhysicsInputEditor.sourceColumn()) {
      // The new value must be a PhysicsPresetItem; its group's GUID becomes the input's source.
      val item = aValue!! as PhysicsPresetItem
      // Inputs of the current settings source are compared, so a source can appear only once among
      // its inputs.
      val source: CPhysicsSettingsSource = editor.model().currentSource() ?: throw IllegalStateException("illegal state : ")
      val sources = ArrayList<Any?>()
      source.inputs.forEach({ entry -> sources.add(entry.source) })
      // a source that is already used as an input is not assigned twice
      if (sources.contains(item.group().guid)) {
        return
      }

      // The row's GUID selects the input to change; a row without a GUID, or one with no matching
      // input, throws.
      val guid = (getValueAt(
          rowIndex,
          PhysicsInputEditor.guidColumn()) as? CPhysicsDataGuid)!!
      val input = editor.model().inputs()?.firstOrNull({ entry -> entry.guid == guid }) ?: throw NullPointerException()
      editor.beginEdit()
      input.source = item.group().guid
      editor.model().commit()
      super.setValueAt(aValue, rowIndex, columnIndex)
    } else if (columnIndex == PhysicsInputEditor.typeColumn()) {
      val label = aValue!! as String
      val type: CPhysicsController.CPhysicsSourceType
      // The displayed label is mapped back to a source type by comparing it with the translated
      // labels; any other label throws.
      if (label == Messages.instance.translate("CUB3-1746")) {
        type = CPhysicsController.CPhysicsSourceType.SRC_TO_X
      } else {
        if (label != Messages.instance.translate("CUBI-1136")) {
          throw IllegalStateException("illegal_state : ")
        }

        type = CPhysicsController.CPhysicsSourceType.SRC_TO_G_ANGLE
      }

      val guid = (getValueAt(
          rowIndex,
          PhysicsInputEditor.guidColumn()) as? CPhysicsDataGuid)!!
      val input = editor.model().inputs()?.firstOrNull({ entry -> entry.guid == guid }) ?: throw NullPointerException()
      // When the type is unchanged, nothing is written to the input, but the model is still
      // committed and the cell updated.
      if (input.type != type) {
        val weight = input.weight
        // moving the weight to the new type must not exceed that type's total limit
        if (editor.model().totalWeight(
            type) + weight > CPhysicsController.instance.maxTotalWeight().toInt()) {
          // On overflow, a positive weight is dropped to 0 and the user is shown a hint that can
          // be suppressed. The input then moves to the new type with no weight, and the weight
          // cell shows 0.
          if (input.weight > 0.0f) {
            UUOption.instance.showHintOnce(Messages.instance.translate("CUB3-1481") + Messages.instance.translate("CUB3-1482"),
                Messages.instance.translate("CUBI-1137"),
                "showHint_viewer.physics.viewerPhysicsUI_Input_weight", true)
            editor.beginEdit()
            input.type = type
            input.weight = 0.0f
            super.setValueAt(
                0,
                rowIndex,
                PhysicsInputEditor.weightColumn())
          }
        } else {
          if (input.type != type || input.weight != weight) {
            editor.beginEdit()
            input.type = type
            input.weight = weight
          }

          // Within the limit, the input keeps its weight under the new type, and the weight cell
          // is rewritten with it.
          super.setValueAt(java.lang.Float.valueOf(weight),
              rowIndex, PhysicsInputEditor.weightColumn())
        }
      }

      editor.model().commit()
      super.setValueAt(type, rowIndex, columnIndex)
    } else if (columnIndex == PhysicsInputEditor.weightColumn()) {
      try {
        // Non-numeric text throws here and is caught below, so the cell and the input keep their
        // old values.
        val newWeight = Integer.parseInt(aValue!!.toString())
        val guid = (getValueAt(
            rowIndex,
            PhysicsInputEditor.guidColumn()) as? CPhysicsDataGuid)!!
        val input = editor.model().inputs()?.firstOrNull({ entry -> entry.guid == guid }) ?: throw NullPointerException()
        // total weight of the other inputs of the same type
        val otherWeight = editor.model().totalWeight(
            input.type) - input.weight.toInt()
        // With a limit of 100, inputs of this type totalling 70 and this input at 30, otherWeight
        // is 40: a new weight of 60 is accepted and 61 rejected. Negative weights are rejected
        // too. Float weights are truncated by toInt() before summing.
        if (newWeight >= 0 && newWeight + otherWeight <= CPhysicsController.instance.maxTotalWeight().toInt()) {
          editor.beginEdit()
          input.weight = newWeight.toFloat()
          editor.model().commit()
          super.setValueAt(newWeight, rowIndex, columnIndex)
        }
      } catch (e: Throwable) {
        e.printStackTrace()
      }

    }
  }
}
