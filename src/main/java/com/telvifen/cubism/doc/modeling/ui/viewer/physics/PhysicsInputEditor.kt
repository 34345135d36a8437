package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType
import com.telvifen.cubism.doc.gameData.physics.CPhysicsInput
import com.telvifen.type.CInsets
import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import java.awt.Component
import java.util.Vector
import javax.swing.DefaultCellEditor
import javax.swing.JComboBox
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.table.DefaultTableCellRenderer

/**
 * The inputs tab of the physics settings panel: one row per input of the selected setting, with
 * the parameter it reads, whether it moves the pendulum sideways or turns it, and its weight.
 */
class PhysicsInputEditor(private val panel: PhysicsSettingsPanel) : PhysicsEditorPanel {

    private val settingsModel = PhysicsSettingsModel(panel.viewerPanel.mainUI)
    private val table = JTable()
    private val addButton = CButton(Messages.translate("CUBI-0994")) { addInput() }
    private val removeButton = CButton(Messages.translate("CUBI-0135")) { removeInput() }
    /**
     * This starts as a no-op, so beginEdit is safe to call before a listener is set.
     */
    private var onEvent: (PhysicsEditorPanel.Event, Any?) -> Unit = { _, _ -> }

    override val widget: CWidget = CVBox().apply {
        val scroll = CSwingComponent(JScrollPane(table))
        +scroll
        +CHBox().apply {
            setPadding(CInsets(4, 4, 4, 4))
            +CSpacer()
            +addButton
            +CSpacer(8)
            +removeButton
        }
        setVgrow(scroll, FillPolicy.ALWAYS)
    }

    init {
        table.selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        table.tableHeader.reorderingAllowed = false
        table.fillsViewportHeight = true
        table.toolTipText = Messages.translate("CUB3-1314")
        table.setDefaultRenderer(CPhysicsSourceType::class.java, TypeRenderer())
        reload()
    }

    /** [listener] is told when the inputs were changed here. */
    fun setOnEvent(listener: (PhysicsEditorPanel.Event, Any?) -> Unit) {
        onEvent = listener
    }

    /** The settings edited here. */
    fun model(): PhysicsSettingsModel = settingsModel

    /** Records the selected setting for undo before an input of it changes. */
    fun beginEdit() {
        // On undo or redo, the table is refilled from the restored inputs.
        settingsModel.recordEdit { reload() }
        onEvent(PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_INPUT, null)
    }

    override fun dispatch(event: PhysicsEditorPanel.Event, value: Any?) {
        when (event) {
            PhysicsEditorPanel.Event.EVENT_SELECT_GROUP,
            PhysicsEditorPanel.Event.EVENT_UPDATE_PHYSICS_GROUP,
            PhysicsEditorPanel.Event.EVENT_UNDO_REDO_PHYSICS_DATA_GROUP -> reload()
            // A preset applied to a new setting (value: its name) shows once that setting is selected.
            PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_INPUT -> if (value == null) reload()
            else -> {}
        }
    }

    /** Fills the table again from the inputs of the selected setting. */
    fun reload() {
        // A pending cell edit is dropped rather than written, because the table model it belongs
        // to is replaced below.
        if (table.isEditing) table.cellEditor.cancelCellEditing()
        val modelSource = panel.viewerPanel.mainUI.viewerData.modelSource
        val parameters = modelSource.parameterSourceSet.sources
        val rows = Vector<Vector<Any?>>()
        settingsModel.inputs()?.forEachIndexed { index, input ->
            val parameter = parameters.firstOrNull { it.guid == input.source } ?: return@forEachIndexed
            // The order must match guidColumn to weightColumn. toInt truncates the weight, so 33.7
            // shows as 33.
            rows.add(Vector<Any?>(listOf(input.guid, index + 1, PhysicsUIBase.PhysicsPresetItem(parameter), input.type, input.weight.toInt())))
        }
        val columns = Vector<Any?>(listOf(
            "ID", "No", Messages.translate("CUB3-0360"), Messages.translate("CUBI-0872"), Messages.translate("CUB3-1462")
        ))
        table.model = PhysicsInputTableModel(rows, columns, this)
        // The guid stays in the model as the key of the row but is not shown.
        table.removeColumn(table.columnModel.getColumn(guidColumn()))
        table.columnModel.getColumn(sourceColumn() - 1).cellEditor =
            DefaultCellEditor(JComboBox(Vector(parameters.map { PhysicsUIBase.PhysicsPresetItem(it) })))
        table.columnModel.getColumn(typeColumn() - 1).cellEditor =
            DefaultCellEditor(JComboBox(arrayOf(typeLabel(CPhysicsSourceType.SRC_TO_X), typeLabel(CPhysicsSourceType.SRC_TO_G_ANGLE))))
        table.columnModel.getColumn(typeColumn() - 1).cellRenderer = TypeRenderer()
        val hasSource = settingsModel.getSource() != null
        addButton.isEnabled = hasSource
        // Remove is enabled only when a setting is selected and it has at least one input.
        removeButton.isEnabled = hasSource && (settingsModel.inputs()?.isNotEmpty() == true)
    }

    /** Adds an input reading the first parameter no input reads yet, with the weight left for its type. */
    private fun addInput() {
        val source = settingsModel.getSource() ?: return
        val used = source.inputs.map { it.source }.toSet()
        val parameter = panel.viewerPanel.mainUI.viewerData.modelSource.parameterSourceSet.sources
            .firstOrNull { it.guid !in used } ?: return
        // This is recorded for undo before the list changes, so undo restores the list without the
        // new input.
        beginEdit()
        source.inputs.add(CPhysicsInput().apply {
            this.source = parameter.guid
            type = CPhysicsSourceType.SRC_TO_X
            // The new input gets what is left of the SRC_TO_X total. With a maximum of 100 and 70
            // already used, it gets 30, and never less than 0.
            weight = (CPhysicsController.maxTotalWeight().toInt() - settingsModel.totalWeight(CPhysicsSourceType.SRC_TO_X)).coerceAtLeast(0).toFloat()
        })
        settingsModel.commit()
        reload()
    }

    /** Removes the selected input. */
    private fun removeInput() {
        val source = settingsModel.getSource() ?: return
        val row = table.selectedRow.takeIf { it >= 0 } ?: return
        // The guid is read from the model, where column 0 still holds it, with the view row
        // converted to a model row.
        val guid = table.model.getValueAt(table.convertRowIndexToModel(row), guidColumn())
        beginEdit()
        // Removing by guid picks the right input even when the view order differs from the list
        // order.
        source.inputs.removeIf { it.guid == guid }
        settingsModel.commit()
        reload()
    }

    /** Shows a type by its label. */
    private class TypeRenderer : DefaultTableCellRenderer() {
        /**
         * Values that are not a type are shown unchanged.
         */
        override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component =
            super.getTableCellRendererComponent(table, (value as? CPhysicsSourceType)?.let { typeLabel(it) } ?: value, isSelected, hasFocus, row, column)
    }

    companion object {
        /**
         * These are model column indexes. The view lacks the guid column, so its index for each
         * later column is one less.
         */
        fun guidColumn(): Int = 0
        fun nameColumn(): Int = 1
        fun sourceColumn(): Int = 2
        fun typeColumn(): Int = 3
        fun weightColumn(): Int = 4

        /** The label of an input type, as the type column shows and edits it. */
        fun typeLabel(type: CPhysicsSourceType): String = when (type) {
            // Every type other than SRC_TO_G_ANGLE shows the sideways label.
            CPhysicsSourceType.SRC_TO_G_ANGLE -> Messages.translate("CUBI-1136")
            else -> Messages.translate("CUB3-1746")
        }
    }
}
