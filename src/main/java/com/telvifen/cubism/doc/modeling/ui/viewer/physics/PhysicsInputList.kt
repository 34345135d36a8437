package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.cubism.doc.gameData.physics.CPhysicsVertex
import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.CWidget
import java.util.Vector
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.event.TableModelEvent

/**
 * The list of the pendulum vertices of the selected physics setting: one row per vertex below the
 * root, with its radius, mobility, delay and acceleration, edited in place.
 */
class PhysicsInputList(panel: PhysicsSettingsPanel) : PhysicsUIBase(panel) {

    private val table = JTable()

    /** Set while the table is filled from the setting, so the fill is not written back. */
    private var loading = false

    init {
        table.selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        table.tableHeader.reorderingAllowed = false
        table.fillsViewportHeight = true
        table.toolTipText = Messages.translate("CUB3-1320")
        table.addMouseMotionListener(PhysicsInputListCursorMouseAdapter(table))
        table.tableHeader.addMouseListener(PhysicsInputListHeaderMouseAdapter(table, this))
        refreshAll()
    }

    override fun createContent(): CWidget = CSwingComponent(JScrollPane(table))

    override fun dispatchEvent(event: PhysicsEditorPanel.Event, data: Any?) {
        when (event) {
            PhysicsEditorPanel.Event.EVENT_SELECT_GROUP,
            PhysicsEditorPanel.Event.EVENT_UPDATE_PHYSICS_GROUP,
            PhysicsEditorPanel.Event.EVENT_UNDO_REDO_PHYSICS_DATA_GROUP,
            PhysicsEditorPanel.Event.EVENT_UPDATE_PRESET_PHYSICS_MODEL -> refreshAll()
            else -> {}
        }
    }

    /** Refills the table from the vertices of the selected setting. */
    fun refresh() = refreshAll()

    /** Refills the table from the vertices of the selected setting. */
    fun refreshAll() {
        if (table.isEditing) table.cellEditor.cancelCellEditing()
        // The try/finally clears the flag even if filling the table throws, so later edits are
        // still written back.
        loading = true
        try {
            val columns = Vector<Any?>(listOf(
                "No",
                Messages.translate("CUB3-1316"),
                Messages.translate("CUB3-1317"),
                Messages.translate("CUB3-1318"),
                Messages.translate("CUB3-4051")
            ))
            val rows = Vector<Vector<Any?>>()
            // Table row r shows vertex r + 1, which vertexAt relies on.
            model.getSource()?.vertices?.forEachIndexed { index, vertex ->
                // The root (index 0) is fixed and not listed.
                if (index > 0) rows.add(Vector<Any?>(listOf(index, vertex.radius, vertex.mobility, vertex.delay, vertex.acceleration)))
            }
            val tableModel = PhysicsInputListTableModel(rows, columns, this)
            // Events raised while loading are ignored, so setting the model is not treated as an
            // edit.
            tableModel.addTableModelListener { e -> if (!loading) onCellChanged(e) }
            table.model = tableModel
        } finally {
            loading = false
        }
    }

    /** Brings the vertices up to date with cells edited but not yet written (a cell being edited is committed). */
    fun refreshVertices() {
        // Stopping the edit, rather than cancelling it, writes the value through onCellChanged.
        if (table.isEditing) table.cellEditor.stopCellEditing()
    }

    /**
     * Row 0 of the table is vertex 1, because the root is not listed.
     */
    private fun vertexAt(row: Int): CPhysicsVertex? = model.getSource()?.vertices?.getOrNull(row + 1)

    private fun onCellChanged(e: TableModelEvent) {
        // Inserts, deletes and header-row events are ignored. A whole-table change carries no
        // single column, so it returns at the column match below.
        if (e.type != TableModelEvent.UPDATE || e.firstRow < 0) return
        val vertex = vertexAt(e.firstRow) ?: return
        // A non-numeric cell value changes nothing.
        val value = (table.model.getValueAt(e.firstRow, e.column) as? Number)?.toFloat() ?: return
        val current = when (e.column) {
            radiusColumn -> vertex.radius
            mobilityColumn -> vertex.mobility
            delayColumn -> vertex.delay
            accelerationColumn -> vertex.acceleration
            else -> return
        }
        // An unchanged value records no undo step.
        if (current == value) return
        // This is recorded before the vertex changes. Undo or redo refills the table.
        model.recordEdit { refreshAll() }
        when (e.column) {
            radiusColumn -> vertex.radius = value
            mobilityColumn -> vertex.mobility = value
            delayColumn -> vertex.delay = value
            accelerationColumn -> vertex.acceleration = value
        }
        model.commit()
    }

    companion object {
        /** The vertex number; not edited as a value. */
        const val nameColumn = 0
        const val firstEditableColumn = 0
        const val radiusColumn = 1
        const val mobilityColumn = 2
        const val delayColumn = 3
        const val accelerationColumn = 4
    }
}
