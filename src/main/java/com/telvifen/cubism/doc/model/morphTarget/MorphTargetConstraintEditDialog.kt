/*
 * Keeps one modeless dialog that lists the blend weight constraints of every selected object in a
 * table and edits them in place. open creates the dialog once and shows it. refresh and reload
 * rebuild the rows from the current selection, and refresh does nothing while the dialog is
 * hidden. Cell edits and the add and remove buttons all go through edit. edit records an undo of
 * the owner's constraint set before the change, and once the edit ends it updates model instances
 * and the canvas. Rows hold the constraint objects themselves, so a cell edit changes them
 * directly.
 */
package com.telvifen.cubism.doc.model.morphTarget

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.doc.IEditMode
import com.telvifen.util.GuiUtils
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.DefaultCellEditor
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.AbstractTableModel

/**
 * 選んだオブジェクトのモーフターゲットの混ぜ方の制約を編集する（モードレスのダイアログ、ひとつだけ）。
 * 行は制約ひとつ: オブジェクト・モーフターゲットのパラメータ・制約のパラメータ・その値・重み。
 */
object MorphTargetConstraintEditDialog {
    val instance get() = this

    private var dialog: JDialog? = null
    private var ctrl: CEAppCtrl? = null
    /**
     * Edit mode from the last refresh. When it is null, edit and selectedObjects use ctrl's
     * current edit mode instead.
     */
    private var editMode: IEditMode? = null
    private val tableModel = ConstraintTableModel()

    /**
     * One table row: the object that owns the constraint, and the constraint itself. Keeping the
     * owner lets an edit reach the owner's constraint set for its undo.
     */
    private class Row(val owner: ACParameterControllableSource, val constraint: MorphTargetBlendWeightConstraint)

    /** パラメータの選択肢（表示は名前） */
    private class ParameterItem(val source: com.telvifen.cubism.doc.model.param.CParameterSource) {
        override fun toString(): String = source.nameOrShortIdString
    }

    private class ConstraintTableModel : AbstractTableModel() {
        val rows = ArrayList<Row>()
        private val columns = arrayOf("Object", "Morph Target", "Constraint", "Value", "Weight")

        override fun getRowCount(): Int = rows.size
        override fun getColumnCount(): Int = columns.size
        override fun getColumnName(column: Int): String = columns[column]
        /**
         * Columns 3 and 4 (value and weight) report Float, so JTable uses its number renderer and
         * editor for them. The other columns are shown through toString.
         */
        override fun getColumnClass(columnIndex: Int): Class<*> = if (columnIndex >= 3) java.lang.Float::class.java else Any::class.java
        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = columnIndex >= 1

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
            val row = rows[rowIndex]
            val model = row.owner._modelSource
            return when (columnIndex) {
                0 -> row.owner.nameOrIdString
                // Looks the stored guid up in the owner's model. A null guid, a null model or an
                // unknown guid gives null, which shows as an empty cell. ParameterItem makes the
                // cell show the parameter's name.
                1 -> row.constraint.morphTargetParameterGuid?.let { model?.parameterSourceSet?.get(it) }?.let { ParameterItem(it) }
                2 -> row.constraint.constraintParameterGuid?.let { model?.parameterSourceSet?.get(it) }?.let { ParameterItem(it) }
                3 -> row.constraint.constraintParameterValue
                else -> row.constraint.blendWeight
            }
        }

        override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
            val row = rows[rowIndex]
            // If aValue is not of the expected type, the constraint is left unchanged, but the
            // undo and onModified still run.
            edit("Edit Morph Target Constraint", row.owner) {
                when (columnIndex) {
                    1 -> (aValue as? ParameterItem)?.let { row.constraint.morphTargetParameterGuid = it.source.guid }
                    2 -> (aValue as? ParameterItem)?.let { row.constraint.constraintParameterGuid = it.source.guid }
                    3 -> (aValue as? Number)?.let { row.constraint.constraintParameterValue = it.toFloat() }
                    4 -> (aValue as? Number)?.let { row.constraint.blendWeight = it.toFloat() }
                }
            }
            // Only this row is repainted, because the row already points at the changed
            // constraint.
            fireTableRowsUpdated(rowIndex, rowIndex)
        }
    }

    /** 変更を Undo つきで行い、モデルに反映する */
    private fun edit(name: String, owner: ACParameterControllableSource, action: () -> Unit) {
        // Prefers the mode from the last refresh. With no mode at all, no undo or end-of-edit
        // update happens, but action and onModified still run.
        val mode = editMode ?: ctrl?.currentEditMode
        val undo = mode?.beginEdit(name)
        // The undo is created before action runs, so it holds the state to go back to.
        undo?.plusAssign(owner.keyformMorphTargetSet.blendWeightConstraintSet.createUndo(name))
        action()
        owner.onModified()
        mode?.endEdit {
            owner._modelSource?.updateModelInstances()
            ctrl?.completePack?.repaintCanvas()
        }
    }

    fun open(ctrl: CEAppCtrl) {
        this.ctrl = ctrl
        // The dialog is built on the first call and reused afterwards; each call only updates
        // ctrl.
        val d = dialog ?: createDialog().also { dialog = it }
        // 表示してから作り直す（refresh は開いていないと何もしない）
        d.isVisible = true
        refresh(ctrl.completePack)
    }

    private fun createDialog(): JDialog {
        val d = JDialog(GuiUtils.getTopFrame(), Messages.identity("Morph Target Constraints"), false)
        val table = JTable(tableModel)
        // Builds the editor for column 1 (morph true: only morph target parameters) or for column
        // 2 (morph false: every parameter of the model).
        val parameterEditor = { morph: Boolean ->
            DefaultCellEditor(JComboBox<ParameterItem>()).apply {
                // Editing starts on a double click, so a single click only selects the row.
                clickCountToStart = 2
            }.also { editor ->
                @Suppress("UNCHECKED_CAST")
                val combo = editor.component as JComboBox<ParameterItem>
                combo.addPopupMenuListener(object : javax.swing.event.PopupMenuListener {
                    override fun popupMenuWillBecomeVisible(e: javax.swing.event.PopupMenuEvent?) {
                        // editingRow is -1 when no cell is being edited. getOrNull then gives null
                        // and the list is left as it is.
                        val row = tableModel.rows.getOrNull(table.editingRow) ?: return
                        val owner = row.owner
                        val params = owner._modelSource?.allParameters.orEmpty().filter { !morph || it.isMorphTarget }
                        val currentGuid = if (morph) row.constraint.morphTargetParameterGuid else row.constraint.constraintParameterGuid
                        // DefaultCellEditor stops editing on any action from its combo box. The
                        // listeners are therefore taken off while the list is rebuilt, so
                        // removeAllItems, addItem and the selection below do not commit a value.
                        // They are put back afterwards.
                        val listeners = combo.actionListeners
                        listeners.forEach { combo.removeActionListener(it) }
                        combo.removeAllItems()
                        val items = params.map { ParameterItem(it) }
                        items.forEach { combo.addItem(it) }
                        // If no item matches the stored guid, the first item added stays selected,
                        // as the combo box model does by default.
                        items.firstOrNull { it.source.guid == currentGuid }?.let { combo.selectedItem = it }
                        listeners.forEach { combo.addActionListener(it) }
                    }
                    override fun popupMenuWillBecomeInvisible(e: javax.swing.event.PopupMenuEvent?) {}
                    override fun popupMenuCanceled(e: javax.swing.event.PopupMenuEvent?) {}
                })
            }
        }
        table.columnModel.getColumn(1).cellEditor = parameterEditor(true)
        table.columnModel.getColumn(2).cellEditor = parameterEditor(false)

        val add = JButton("+").apply {
            addActionListener { addConstraint() }
        }
        val remove = JButton("-").apply {
            addActionListener {
                // selectedRow is -1 when nothing is selected, and getOrNull then ends the click
                // without changes.
                val row = tableModel.rows.getOrNull(table.selectedRow) ?: return@addActionListener
                edit("Remove Morph Target Constraint", row.owner) {
                    row.owner.keyformMorphTargetSet.blendWeightConstraintSet.remove(row.constraint)
                }
                // The table is rebuilt so the removed constraint's row goes away.
                reload()
            }
        }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(add)
            add(remove)
        }
        d.contentPane.layout = BorderLayout()
        d.contentPane.add(JScrollPane(table), BorderLayout.CENTER)
        d.contentPane.add(buttons, BorderLayout.SOUTH)
        d.setSize(640, 320)
        d.setLocationRelativeTo(GuiUtils.getTopFrame())
        return d
    }

    /** 選んだ最初のモーフターゲットを持つオブジェクトに、ほかのパラメータを制約にする制約を加える */
    private fun addConstraint() {
        // Uses the first selected object that has morph targets, and that object's first bound
        // parameter as the morph target side.
        val owner = selectedObjects().firstOrNull { it.keyformMorphTargetSet.morphTargets.isNotEmpty() } ?: return
        val morphParam = owner.keyformMorphTargetSet.boundParameterGuids.firstOrNull() ?: return
        val model = owner._modelSource ?: return
        val set = owner.keyformMorphTargetSet.blendWeightConstraintSet
        // Picks the first other parameter that has no constraint yet for this morph parameter at
        // its own default value. If every parameter already has one, nothing is added. Example:
        // morph parameter A, with parameters A, B and C where B is already constrained at its
        // default, gives C.
        val constraintParam = model.allParameters.firstOrNull { p ->
            p.guid != morphParam && set.find(morphParam, p.guid, p.defaultValue) == null
        } ?: return
        edit("Add Morph Target Constraint", owner) {
            // A new constraint starts at the constraint parameter's default value, with weight 1.
            set.tryAdd(morphParam, constraintParam.guid, constraintParam.defaultValue, 1f)
        }
        reload()
    }

    private fun selectedObjects(): List<ACParameterControllableSource> =
        (editMode ?: ctrl?.currentEditMode)?.selector?.getSelected().orEmpty()
            .mapNotNull { (it as? ACParameterControllableSelection)?.source }

    /**
     * Adds one row per constraint of each selected object, then tells the table that all of its
     * data changed.
     */
    private fun reload() {
        tableModel.rows.clear()
        for (obj in selectedObjects()) {
            obj.keyformMorphTargetSet.blendWeightConstraintSet.constraints.forEach { tableModel.rows.add(Row(obj, it)) }
        }
        tableModel.fireTableDataChanged()
    }

    /** 開いていれば、いまの選択で表を作り直す */
    fun refresh(pack: CECompletePack) {
        if (dialog?.isVisible != true) return
        editMode = pack.currentEditMode
        reload()
    }

    /**
     * Works like the pack overload, but takes the edit mode directly.
     */
    fun refresh(editMode: IEditMode?) {
        if (dialog?.isVisible != true) return
        this.editMode = editMode
        reload()
    }
}
