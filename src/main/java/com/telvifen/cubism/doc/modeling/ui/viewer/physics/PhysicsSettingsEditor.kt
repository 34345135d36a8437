/*
 * Shows and edits the outputs and the normalization ranges of the selected physics setting. The
 * outputs sit in a table whose model is rebuilt by reload from the setting on every change, while
 * six float fields show the normalization values. Each edit takes the same steps: recordEdit
 * first, with reload as what runs on undo or redo, then the change to the setting, then commit.
 * The loading flag is set while reload fills the table and fields, so the values it writes there
 * are not taken as user edits.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType
import com.telvifen.cubism.doc.gameData.physics.CPhysicsOutput
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.type.CInsets
import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CGridPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat
import java.util.Vector
import javax.swing.DefaultCellEditor
import javax.swing.JComboBox
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.event.TableModelEvent
import javax.swing.table.DefaultTableModel

/**
 * The settings tab of the physics settings panel: the outputs of the selected setting (which
 * parameter each pendulum vertex drives, how and how strongly) and the ranges the inputs are
 * normalized to.
 */
class PhysicsSettingsEditor(private val panel: PhysicsSettingsPanel) : PhysicsEditorPanel {

    /**
     * The model that gives this tab the selected setting and records its edits for undo.
     */
    private val settingsModel = PhysicsSettingsModel(panel.viewerPanel.mainUI)
    private val table = JTable()
    private val addButton = CButton(Messages.translate("CUBI-0994")) { addOutput() }
    private val removeButton = CButton(Messages.translate("CUBI-0135")) { removeOutput() }
    /**
     * True only while reload runs; the table and field listeners check it and ignore the changes
     * reload makes itself.
     */
    private var loading = false

    /** The normalization fields, each with how it reads and writes the selected setting. */
    private val normalizationFields: List<Pair<CSlidableFloat, NormalizationValue>> = listOf(
        NormalizationValue({ normalizedPositionValueMin }, { normalizedPositionValueMin = it }),
        NormalizationValue({ normalizedPositionDefaultValue }, { normalizedPositionDefaultValue = it }),
        NormalizationValue({ normalizedPositionValueMax }, { normalizedPositionValueMax = it }),
        NormalizationValue({ normalizedAngleValueMin }, { normalizedAngleValueMin = it }),
        NormalizationValue({ normalizedAngleDefaultValue }, { normalizedAngleDefaultValue = it }),
        NormalizationValue({ normalizedAngleValueMax }, { normalizedAngleValueMax = it })
    ).map { value ->
        CSlidableFloat(0f, -MAX_NORMALIZATION, MAX_NORMALIZATION, 1).apply {
            isEditable = true
            // The undo record is taken once, when a change starts, so the setting is saved as it
            // was before the change.
            setOnStartChangeValue { settingsModel.recordEdit { reload() } }
            setOnChanged { changed ->
                if (!loading) {
                    // Nothing is written when no setting is selected, but commit still runs.
                    settingsModel.getSource()?.let { value.write(it, changed.value.toDouble()) }
                    settingsModel.commit()
                }
            }
        } to value
    }

    /**
     * The normalization grid has four columns: a row label, the position field, the angle field
     * and an empty cell.
     */
    override val widget: CWidget = CVBox().apply {
        val scroll = CSwingComponent(JScrollPane(table))
        +CLabel(Messages.translate("CUB3-1310"))
        +scroll
        +CHBox().apply {
            setPadding(CInsets(4, 4, 4, 4))
            +CSpacer()
            +addButton
            +CSpacer(8)
            +removeButton
        }
        +CLabel(Messages.translate("CUBI-0839"))
        +CGridPane().apply {
            setMargin(CInsets(4, 8, 8, 8))
            setCols(4)
            setRows(3)
            add(CLabel(""))
            add(CLabel(Messages.translate("CUB3-1466")))
            add(CLabel(Messages.translate("CUB3-1468")))
            add(CLabel(""))
            val labels = listOf(Messages.label("Min"), Messages.label("Default"), Messages.label("Max"))
            for (i in 0 until 3) {
                // Entry i of normalizationFields is the position value and entry i + 3 the angle
                // value of the same kind, so min, default and max line up across each row.
                add(CLabel(labels[i]))
                add(normalizationFields[i].first)
                add(normalizationFields[i + 3].first)
                add(CLabel(""))
            }
        }
        setVgrow(scroll, FillPolicy.ALWAYS)
    }

    init {
        table.selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        table.tableHeader.reorderingAllowed = false
        table.fillsViewportHeight = true
        table.toolTipText = Messages.translate("CUB3-1311")
        reload()
    }

    override fun dispatch(event: PhysicsEditorPanel.Event, value: Any?) {
        when (event) {
            PhysicsEditorPanel.Event.EVENT_SELECT_GROUP,
            PhysicsEditorPanel.Event.EVENT_UPDATE_PHYSICS_GROUP,
            PhysicsEditorPanel.Event.EVENT_UNDO_REDO_PHYSICS_DATA_GROUP -> reload()
            PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_PHYSICS_MODEL -> reloadModel()
            PhysicsEditorPanel.Event.EVENT_UPDATE_OUTPUT_MAX -> table.repaint()
            else -> {}
        }
    }

    /** Fills the outputs and the normalization fields again from the selected setting. */
    fun reload() {
        if (table.isEditing) table.cellEditor.cancelCellEditing()
        loading = true
        try {
            // When no setting is selected, the table is left empty and the fields show 0 and
            // cannot be edited.
            val source = settingsModel.getSource()
            val parameters = panel.viewerPanel.mainUI.viewerData.modelSource.parameterSourceSet.sources
            val rows = Vector<Vector<Any?>>()
            source?.outputs?.forEach { output ->
                val parameter = parameters.firstOrNull { it.guid == output.destination } ?: return@forEach
                rows.add(Vector<Any?>(listOf(
                    output.guid, PhysicsUIBase.PhysicsPresetItem(parameter), output.vertexIndex, output.type,
                    scaleOf(output), output.weight.toInt(), output.isReverse
                )))
            }
            val columns = Vector<Any?>(listOf(
                "ID", Messages.translate("CUB3-0360"), Messages.translate("CUB3-1323"), Messages.translate("CUBI-0872"),
                Messages.translate("CUB3-1324"), Messages.translate("CUB3-1462"), Messages.translate("CUB3-4165")
            ))
            val tableModel = object : DefaultTableModel(rows, columns) {
                // Every column after the hidden guid can be edited.
                override fun isCellEditable(row: Int, column: Int): Boolean = column > GUID
                override fun getColumnClass(columnIndex: Int): Class<*> = when (columnIndex) {
                    // The column classes choose the JTable default editors and renderers: numbers
                    // for vertex and weight, a float for scale and a check box for reverse.
                    VERTEX, WEIGHT -> Integer::class.java
                    SCALE -> java.lang.Float::class.java
                    REVERSE -> java.lang.Boolean::class.java
                    else -> Any::class.java
                }
            }
            tableModel.addTableModelListener { e -> if (!loading) onCellChanged(e) }
            table.model = tableModel
            // The guid column leaves the view but stays in the model, so from here on a column's
            // view index is its model index minus one, which is why PARAMETER - 1 and TYPE - 1 are
            // used.
            table.removeColumn(table.columnModel.getColumn(GUID))
            table.columnModel.getColumn(PARAMETER - 1).cellEditor =
                DefaultCellEditor(JComboBox(Vector(parameters.map { PhysicsUIBase.PhysicsPresetItem(it) })))
            // The type editor offers only the three types in OUTPUT_TYPES.
            table.columnModel.getColumn(TYPE - 1).cellEditor = DefaultCellEditor(JComboBox(Vector(OUTPUT_TYPES)))
            // Calls to setValue happen while loading is true, so they are not written back to the
            // setting.
            normalizationFields.forEach { (field, value) ->
                field.setValue(source?.let { value.read(it).toFloat() } ?: 0f)
                field.isEditable = source != null
            }
            addButton.isEnabled = source != null
            // Remove is enabled only when a setting is selected and it has at least one output.
            removeButton.isEnabled = source != null && source.outputs.isNotEmpty()
        } finally {
            loading = false
        }
    }

    /** The pendulum of the selected setting changed: the outputs are shown again, and flagged when their vertex is gone. */
    fun reloadModel() = reload()

    /**
     * The scale is stored in a different field for each type: x of translationScale for SRC_TO_X,
     * y for SRC_TO_Y, and angleScale for every other type.
     */
    private fun scaleOf(output: CPhysicsOutput): Float = when (output.type) {
        CPhysicsSourceType.SRC_TO_X -> output.translationScale.x
        CPhysicsSourceType.SRC_TO_Y -> output.translationScale.y
        else -> output.angleScale
    }

    private fun onCellChanged(e: TableModelEvent) {
        // e.firstRow and e.column are model indices, so the guid is read from model column GUID
        // even though that column is hidden.
        if (e.type != TableModelEvent.UPDATE || e.firstRow < 0) return
        val tableModel = table.model
        val guid = tableModel.getValueAt(e.firstRow, GUID)
        val output = settingsModel.getSource()?.outputs?.firstOrNull { it.guid == guid } ?: return
        val value = tableModel.getValueAt(e.firstRow, e.column)
        // The undo record is taken before any field changes, even when the new value matches the
        // old one.
        settingsModel.recordEdit { reload() }
        when (e.column) {
            PARAMETER -> (value as? PhysicsUIBase.PhysicsPresetItem)?.let { output.destination = it.group().guid }
            // A vertex index below 1 is raised to 1; for example, 0 is stored as 1.
            VERTEX -> (value as? Number)?.let { output.vertexIndex = it.toInt().coerceAtLeast(1) }
            TYPE -> {
                // The scale is kept when the type changes. For example, an SRC_TO_X output with x
                // = 2 that switches to SRC_TO_G_ANGLE gets angleScale = 2.
                val scale = scaleOf(output)
                output.type = value as? CPhysicsSourceType ?: output.type
                setScale(output, scale)
            }
            SCALE -> (value as? Number)?.let { setScale(output, it.toFloat()) }
            // The weight is clamped to 0..MAX_WEIGHT; for example, 150 is stored as 100 and -5 as
            // 0.
            WEIGHT -> (value as? Number)?.let { output.weight = it.toFloat().coerceIn(0f, MAX_WEIGHT) }
            REVERSE -> (value as? Boolean)?.let { output.isReverse = it }
        }
        settingsModel.commit()
        // A typed value that was out of range is shown as it was stored.
        javax.swing.SwingUtilities.invokeLater { reload() }
    }

    /**
     * Writes the scale to the field that matches the output's current type, so the type must be
     * set before this is called.
     */
    private fun setScale(output: CPhysicsOutput, scale: Float) {
        when (output.type) {
            CPhysicsSourceType.SRC_TO_X -> output.translationScale.x = scale
            CPhysicsSourceType.SRC_TO_Y -> output.translationScale.y = scale
            else -> output.angleScale = scale
        }
    }

    /** Adds an output driving the first parameter no output drives yet, from the last vertex. */
    private fun addOutput() {
        val source = settingsModel.getSource() ?: return
        // An output is added only when some parameter has no output yet; when every parameter has
        // one, nothing changes.
        val used = source.outputs.map { it.destination }.toSet()
        val parameter = panel.viewerPanel.mainUI.viewerData.modelSource.parameterSourceSet.sources
            .firstOrNull { it.guid !in used } ?: return
        settingsModel.recordEdit { reload() }
        source.outputs.add(CPhysicsOutput().apply {
            destination = parameter.guid
            // The new output reads the last vertex. For example, four vertices give index 3, and a
            // pendulum of zero or one vertex gives 1.
            vertexIndex = (source.vertices.size - 1).coerceAtLeast(1)
            type = CPhysicsSourceType.SRC_TO_G_ANGLE
            weight = MAX_WEIGHT
        })
        settingsModel.commit()
        reload()
    }

    /** Removes the selected output. */
    private fun removeOutput() {
        val source = settingsModel.getSource() ?: return
        val row = table.selectedRow.takeIf { it >= 0 } ?: return
        // The selected row is converted to its model index before the guid is read, and every
        // output with that guid is removed.
        val guid = table.model.getValueAt(table.convertRowIndexToModel(row), GUID)
        settingsModel.recordEdit { reload() }
        source.outputs.removeIf { it.guid == guid }
        settingsModel.commit()
        reload()
    }

    /** How a normalization field reads and writes a setting. */
    private class NormalizationValue(
        val read: CPhysicsSettingsSource.() -> Double,
        val write: CPhysicsSettingsSource.(Double) -> Unit
    )

    companion object {
        /**
         * Model column indices of the output table; the view shows each one at index minus one,
         * since GUID is hidden.
         */
        private const val GUID = 0
        private const val PARAMETER = 1
        private const val VERTEX = 2
        private const val TYPE = 3
        private const val SCALE = 4
        private const val WEIGHT = 5
        private const val REVERSE = 6

        /**
         * The upper limit of an output weight, and the weight a new output starts with.
         */
        private const val MAX_WEIGHT = 100f
        /**
         * The normalization fields accept values from -MAX_NORMALIZATION to MAX_NORMALIZATION.
         */
        private const val MAX_NORMALIZATION = 9999f

        /**
         * The choices of the type column, in the order the combo lists them.
         */
        private val OUTPUT_TYPES = listOf(CPhysicsSourceType.SRC_TO_X, CPhysicsSourceType.SRC_TO_Y, CPhysicsSourceType.SRC_TO_G_ANGLE)
    }
}
