package com.telvifen.cubism.view.dialog

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.control.CTable
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowModality
import java.awt.Dimension
import java.util.Vector

/**
 * パラメータ表一覧: the objects of the model (rows) against its parameters (columns); a cell is
 * checked when the object has keyforms on the parameter (or a morph target on it). The cell under
 * the mouse tells its object and parameter. One dialog at a time, closed when the edit mode
 * changes.
 */
class ParameterTableDialog private constructor(owner: CWindow, model: CModel) {

    /** The parameters of the columns after the first (the objects' ids), in the model's order. */
    private val parameters: List<CParameterSource>

    /**
     * Rows in this order. Row i of the table is objects[i], which the tooltip relies on.
     */
    private val objects: List<ACParameterControllableSource>

    private val columnNames = Vector<Any>()

    private val dialog = CDialog(owner, Messages.identity("ParameterTableDialog"), WindowModality.MODELESS)

    init {
        val source = model.source
        val order = source.parameterSourceSet.sources.toList()
        parameters = order.sortedWith(ParameterOrderComparator(order))
        // Objects with neither keyform bindings nor morph targets get no row.
        objects = source.allObjects.filter { it.keyformGridSource.keyformBindings.isNotEmpty() || it.keyformMorphTargetSet.morphTargets.isNotEmpty() }
        columnNames.add(Messages.identity("ID"))
        parameters.forEach { columnNames.add(it.id.toString()) }

        val rows = Vector<Vector<Any>>()
        for (obj in objects) {
            val row = Vector<Any>()
            row.add(obj.id.toString())
            val bound = boundParameters(obj)
            // Column i + 1 holds parameters[i], because column 0 is the id column.
            parameters.forEach { row.add(it.guid in bound) }
            rows.add(row)
        }
        val table = CTable()
        table.dataModel = ParameterTableModel(rows, this, columnNames)
        table.setOnMouseMoved(TableTooltipListener(table, this, model))
        val scroll = CScrollPane(table)
        scroll.jComponent.preferredSize = Dimension(720, 420)
        dialog.contentPane = scroll
        // Clears the slot only while it still holds this dialog, so a newer dialog shown meanwhile
        // stays registered.
        dialog.setOnWindowClosed { if (current === this) current = null }
        dialog.pack()
    }

    /** The parameters [obj] has keyforms or morph targets on. */
    private fun boundParameters(obj: ACParameterControllableSource): Set<CParameterGuid> {
        val set = HashSet<CParameterGuid>()
        for (p in parameters) if (obj.keyformGridSource.findKeyformBinding(p.guid) != null) set.add(p.guid)
        // Morph targets that the mapper maps to null add nothing.
        set.addAll(obj.keyformMorphTargetSet.morphTargets.mapNotNull(MorphTargetGuidMapper))
        return set
    }

    companion object {
        private var current: ParameterTableDialog? = null

        /** Shows the table of the current model (a new one each time). */
        fun show(owner: CWindow, pack: CECompletePack) {
            // The previous dialog closes even when no model is available for a new one.
            closeDialog()
            val document = pack.currentDoc as? CModelingDocument ?: return
            val model = (document.currentEditMode as? CModelingEditMode_Main)?.currentModel ?: return
            val d = ParameterTableDialog(owner, model)
            current = d
            d.dialog.setVisible(true)
        }

        fun closeDialog() {
            val d = current ?: return
            // Cleared before dispose, so the closed handler finds a different current value and
            // changes nothing.
            current = null
            d.dialog.dispose()
        }

        fun getColumnNames(dialog: ParameterTableDialog): Vector<Any> = dialog.columnNames

        /** The object and the parameter of a cell ("object : parameter"); the object alone in the first column. */
        fun cellToolTipText(dialog: ParameterTableDialog, model: CModel, row: Int, column: Int): String {
            val obj = dialog.objects.getOrNull(row) ?: return ""
            // An empty local name falls back to the id.
            val objectName = obj.localName.ifEmpty { obj.id.toString() }
            // Column 0 gives index -1, and getOrNull returns null, so only the object is named.
            val parameter = dialog.parameters.getOrNull(column - 1) ?: return objectName
            val parameterName = GuidToSourceMapper(model.source.parameterSourceSet).invoke(parameter.guid)?.let(SourceNameMapper) ?: parameter.id.toString()
            return "$objectName : $parameterName"
        }
    }
}
