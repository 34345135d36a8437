/*
 * A JTable that saves the old value of each cell before changing it, then undoes or redoes those
 * changes from keyboard shortcuts. Both default editors and pasteToSelectedCells add one
 * CompoundEdit of CellValueEdit records per action to the table's undoManager. processKeyEvent
 * matches keys against the undoKeys, redoKeys, copyKeys and pasteKeys lists, which start empty, so
 * no shortcut works until callers fill them. Copy and paste move tab- and newline-separated text
 * through the system clipboard.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.control.CTextField
import com.telvifen.util.log.AppLogger
import app.text.Messages
import jp.lanlanex.util.KeyNames
import java.awt.Component
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import javax.swing.DefaultCellEditor
import javax.swing.JCheckBox
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.UIDefaults
import javax.swing.border.EmptyBorder
import javax.swing.plaf.UIResource
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableModel
import javax.swing.text.AbstractDocument
import javax.swing.text.DocumentFilter
import javax.swing.undo.AbstractUndoableEdit
import javax.swing.undo.UndoManager
import javax.swing.undo.UndoableEdit

/**
 * セル編集をアンドゥ/リドゥできるテーブル.
 */
class UndoableTable : JTable, IUserPreferredSize {
    override var userPrefW = -1
    override var userPrefH = -1

    val undoManager: UndoManager = UndoManager()
    /**
     * Entries must match the modifier text joined to the key text, as built in processKeyEvent.
     */
    val undoKeys: ArrayList<String> = ArrayList()
    val redoKeys: ArrayList<String> = ArrayList()

    constructor()

    constructor(model: TableModel?) : super(model)

    override fun getPreferredSize(): Dimension? = adjustPreferredSize(super.getPreferredSize())

    /**
     * The renderer table holds only Object, primitive boolean and Boolean, so boolean columns get the
     * centred check box renderer.
     */
    override fun createDefaultRenderers() {
        // JTable's constructor calls this before this class's properties are initialised. The new
        // table replaces JTable's entries, so Number, Date and Icon columns fall back to the
        // Object renderer through JTable's superclass lookup.
        defaultRenderersByColumnClass = UIDefaults(8, 0.75f)
        defaultRenderersByColumnClass.put(Any::class.java, DefaultTableCellRenderer.UIResource())
        defaultRenderersByColumnClass.put(Boolean::class.javaPrimitiveType, CheckBoxCellRenderer())
        defaultRenderersByColumnClass.put(Boolean::class.javaObjectType, CheckBoxCellRenderer())
    }

    /**
     * Float, Int, String and any other class all get a fresh TextCellEditor; primitive boolean
     * and Boolean get the check box editor.
     */
    override fun createDefaultEditors() {
        // This also runs from JTable's constructor. Each put creates its own TextCellEditor
        // instance, and every one of them hands setValueAt the field's String, whatever the column
        // class.
        defaultEditorsByColumnClass = UIDefaults(3, 0.75f)
        defaultEditorsByColumnClass.put(Any::class.java, TextCellEditor())
        defaultEditorsByColumnClass.put(Float::class.javaPrimitiveType, TextCellEditor())
        defaultEditorsByColumnClass.put(Int::class.javaPrimitiveType, TextCellEditor())
        defaultEditorsByColumnClass.put(String::class.java, TextCellEditor())
        defaultEditorsByColumnClass.put(Boolean::class.javaPrimitiveType, CheckBoxCellEditor())
        defaultEditorsByColumnClass.put(Boolean::class.javaObjectType, CheckBoxCellEditor())
    }

    override fun processKeyEvent(event: KeyEvent) {
        if (event.source == this) {
            val modifier = KeyNames.modifiersText(event.modifiers)
            val keyName = KeyNames.keyText(event.keyCode)
            val key = modifier + keyName

            when (event.id) {
                KeyEvent.KEY_PRESSED -> {
                    if (copyKeys.contains(key)) {
                        copySelectedCells()
                        event.consume()
                    } else if (pasteKeys.contains(key)) {
                        pasteToSelectedCells()
                        event.consume()
                    }
                    // Undo and redo keys are consumed on the press, so JTable never sees that
                    // press. The action runs on the release, and the release is consumed even when
                    // there is nothing to undo or redo.
                    if (undoKeys.contains(key) || redoKeys.contains(key)) {
                        event.consume()
                    }
                }

                KeyEvent.KEY_RELEASED -> {
                    if (undoKeys.contains(key)) {
                        if (undoManager.canUndo()) {
                            undoManager.undo()
                        }
                        event.consume()
                    } else if (redoKeys.contains(key)) {
                        if (undoManager.canRedo()) {
                            undoManager.redo()
                        }
                        event.consume()
                    }
                    if (event.isConsumed) {
                        repaint()
                    }
                }
            }
        }
        // Unmatched events, and all events from other sources, go on to JTable's own key handling.
        if (!event.isConsumed) {
            super.processKeyEvent(event)
        }
    }

    /**
     * The component it shows is the jTextField inside a CTextField, not the JTextField passed to
     * DefaultCellEditor. On stop, changed text is written to every selected cell as one undo step.
     */
    inner class TextCellEditor : DefaultCellEditor(JTextField()) {
        /**
         * JTable reads this through getCellEditorValue after the stop event and stores it in the
         * edited cell.
         */
        private var editValue: Any? = null

        internal var textField: CTextField = CTextField()
        private var editingComponent: Component? = null
        private var editingTable: UndoableTable? = null
        /**
         * Holds the field's changes for one edit session; stopCellEditing only asks it whether the
         * text changed.
         */
        private val undoManager = UndoManager()

        init {
            textField.setBorder(CEmptyBorder())
            textField.jTextField.addFocusListener(object : FocusAdapter() {
                override fun focusGained(evt: FocusEvent) {
                    // フォーカス取得時に入力欄の文字列を全選択する
                    SwingUtilities.invokeLater(SelectAllTask(this@TextCellEditor))
                }
            })
            textField.jTextField.getDocument().addUndoableEditListener(undoManager)
        }

        override fun getCellEditorValue(): Any? = editValue

        /**
         * Requires an earlier getTableCellEditorComponent call, which sets editingComponent and
         * editingTable.
         */
        override fun stopCellEditing(): Boolean {
            // 現在編集中のセルの情報を編集値に書き込む
            editValue = (editingComponent as JTextField?)!!.getText()

            val t = editingTable
            if (t != null) {
                // This is false when the text was left untouched: nothing is written to the
                // selection and no step is recorded, though JTable still stores editValue in the
                // edited cell.
                if (undoManager.canUndo()) {
                    //editValue を現在選択中の全セルに書き込む
                    // 1回のアンドゥで戻せるよう、ここで CompoundEdit にまとめる。
                    val compoundEdits: MutableList<UndoableEdit> = ArrayList<UndoableEdit>()
                    // Example: with rows 1 and 3 and columns 0 and 2 selected there are four
                    // pairs. Each pair that passes isCellSelected gets a CellValueEdit holding its
                    // old value before setValueAt overwrites it.
                    val rows = t.selectedRows
                    if (rows != null) {
                        for (i in rows) {
                            val modelColumns = t.selectedColumns
                            if (modelColumns != null) {
                                for (j in modelColumns) {
                                    if (t.isCellSelected(i, j)) {
                                        val oldValue = t.getValueAt(i, j)
                                        compoundEdits.add(CellValueEdit(oldValue, i, j, this@UndoableTable))
                                        t.setValueAt(editValue, i, j)
                                    }
                                }
                            }
                        }
                    }
                    if (!compoundEdits.isEmpty()) {
                        val undoEdit = CompoundEdit(compoundEdits, t)
                        t.undoManager.addEdit(undoEdit)
                    }
                }
            }
            // Fires editingStopped, after which JTable writes getCellEditorValue into the editing
            // cell and removes the editor.
            return super.stopCellEditing()
        }

        override fun getTableCellEditorComponent(jTable: JTable, value: Any?, isSelected: Boolean, row: Int, modelColumn: Int): Component {
            // Any JTable other than an UndoableTable fails this cast.
            editingTable = jTable as UndoableTable
            // The field is filled from the table's value at that cell, not the value argument, and
            // a null cell gives an empty field.
            textField.jTextField.setText(editingTable!!.getValueAt(row, modelColumn)?.toString() ?: "")
            textField.jTextField.selectAll()

            // The history is cleared just below, after setText. If it were cleared earlier,
            // filling the field would count as a change and stopping would overwrite the whole
            // selection.
            editingComponent = textField.jTextField

            // 編集開始ごとに入力欄の編集履歴を初期化する
            undoManager.discardAllEdits()

            return textField.jTextField
        }

        /**
         * フィルタを文字列入力欄に割り当てる。
         *
         * @param filter 割り当てるフィルタ
         */
        fun installDocumentFilter(filter: DocumentFilter) {
            val document = textField.jTextField.getDocument()
            // Only an AbstractDocument carries a filter, so other documents are left as they are.
            // The filter also sees the setText that runs each time editing starts.
            if (document !is AbstractDocument) {
                return
            }
            if (document.getDocumentFilter() != null) {
                AppLogger.warn(Messages.identity("Overwriting existing document filter."), true)
            }
            document.setDocumentFilter(filter)
        }
    }

    /**
     * A click on the box makes DefaultCellEditor call stopCellEditing. That records the pre-edit
     * value as a one-entry CompoundEdit before JTable writes the new Boolean into the cell.
     */
    inner class CheckBoxCellEditor : DefaultCellEditor(JCheckBox()) {
        /** 選択中テーブル  */
        private var table: UndoableTable? = null

        /** 一時保持セル列  */
        private var column = 0

        /** 編集確定時に記録する対象行 */
        var row: Int = 0
            private set

        init {
            (getComponent() as JCheckBox).setHorizontalAlignment(SwingConstants.CENTER)
        }

        override fun getTableCellEditorComponent(jTable: JTable, value: Any?, isSelected: Boolean, row: Int, column: Int): Component {
            // 判定のためテーブルを一時保持
            this.table = jTable as UndoableTable
            this.row = row
            this.column = column
            val component = super.getTableCellEditorComponent(jTable, value, isSelected, row, column)
            // super has already set the box, and it also selects the box for the String "true";
            // this line checks only for Boolean true.
            if (component is JCheckBox) {
                // 値を選択状態に
                component.setSelected((value as? Boolean) == true)
            }
            return component
        }

        override fun stopCellEditing(): Boolean = this.recordEdit(true)

        /**
         * With tryEdit true, a step is recorded on every stop, whether or not the box was toggled.
         * With tryEdit false, or with no table yet, editing just stops.
         */
        fun recordEdit(tryEdit: Boolean): Boolean {
            if (tryEdit) {
                val t = this.table
                if (t != null) {
                    // 編集前の状態(set / reset 状態)を保存する
                    val oldValue = t.getValueAt(this.row, this.column)
                    val editList: MutableList<UndoableEdit> = ArrayList<UndoableEdit>()
                    editList.add(CellValueEdit(oldValue, this.row, this.column, this@UndoableTable))
                    val compoundEdit = CompoundEdit(editList, this@UndoableTable)
                    t.undoManager.addEdit(compoundEdit)
                }
            }
            // Must follow the read of the old value, since it leads JTable to write the box state
            // into the cell.
            return super.stopCellEditing()
        }
    }

    /**
     * One instance per registered class paints every Boolean cell, so each call resets the
     * properties it uses. Selected cells keep the table background and differ only in foreground
     * colour.
     */
    inner class CheckBoxCellRenderer : JCheckBox(), UIResource, TableCellRenderer {
        private val cellBorder: EmptyBorder = EmptyBorder(1, 1, 1, 1)

        init {
            setHorizontalAlignment(SwingConstants.CENTER)
            setBorderPainted(true)
        }

// =========================================================
// MARK: - <TableCellRenderer>
// ---------------------------------------------------------

        override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, rowIndex: Int, columnIndex: Int): Component {
            if (isSelected) {
                setForeground(table.getSelectionForeground())
                super.setBackground(table.getBackground())
            } else {
                setForeground(table.foreground)
                setBackground(table.background)
            }
            setEnabled(table.isCellEditable(rowIndex, columnIndex))

            // Non-null values must be Boolean or the cast throws; null shows unchecked.
            setSelected(value != null && (value as Boolean))

            if (hasFocus) {
                setBorder(cellBorder)
            } else {
                setBorder(cellBorder)
            }
            return this
        }
    }

    /**
     * 複数の編集記録をまとめて1つの編集として扱うクラス。
     */
    class CompoundEdit(
        private val edits: List<UndoableEdit>,
        private val table: UndoableTable) : AbstractUndoableEdit() {

        /**
         * True if any member can undo; undo then calls every member.
         */
        override fun canUndo(): Boolean {
            for (edit in edits) {
                if (edit.canUndo()) return true
            }
            return false
        }

        override fun canRedo(): Boolean {
            for (edit in edits) {
                if (edit.canRedo()) return true
            }
            return false
        }

        /**
         * テーブル編集を元に戻す。
         */
        override fun undo() {
            // Members are undone in list order, not reversed. Each edit built in this class covers
            // a different cell, so the order does not change the outcome.
            for (edit in edits) {
                edit.undo()
            }
        }

        /**
         * テーブル編集をやり直す。
         */
        override fun redo() {
            for (edit in edits) {
                edit.redo()
            }
        }

        override fun die() {
            for (edit in edits) {
                edit.die()
            }
        }
    }

    /**
     * Example: a cell is edited from a to b. Undo saves b and restores a, redo saves a and
     * restores b, and the two alternate.
     */
    class CellValueEdit(oldValue: Any?, row: Int, modelColumn: Int, table: UndoableTable) : AbstractUndoableEdit() {
        private var oldValue: Any?
        private var newValue: Any? = null
        private var undoable = true
        private var redoable = false

        private val table: UndoableTable
        private val row: Int
        private val column: Int

        init {
            this.oldValue = oldValue
            this.row = row
            this.column = modelColumn
            this.table = table
        }

        override fun canUndo(): Boolean = undoable

        override fun canRedo(): Boolean = redoable

        /**
         * テーブル編集を元に戻す。
         */
        override fun undo() {
            newValue = table.getValueAt(this.row, this.column)
            table.setValueAt(oldValue, this.row, this.column)
            undoable = false
            redoable = true
        }

        /**
         * テーブル編集をやり直す。
         */
        override fun redo() {
            // The value is read again, so a change made between undo and redo is what the next
            // undo restores.
            oldValue = table.getValueAt(this.row, this.column)
            table.setValueAt(newValue, this.row, this.column)
            undoable = true
            redoable = false
        }

        override fun die() {
            oldValue = null
            newValue = null
            undoable = false
            redoable = false
        }
    }

    /** セルのコピーとペーストのキー（[undoKeys] と同じ書き方） */
    private val copyKeys: ArrayList<String> = ArrayList()
    private val pasteKeys: ArrayList<String> = ArrayList()

    /**
     * Returns the live list itself; callers add key strings to it.
     */
    fun copyShortcuts(): ArrayList<String> = copyKeys

    fun pasteShortcuts(): ArrayList<String> = pasteKeys

    /** 選択したセルの値を、タブと改行で区切ってクリップボードに写す */
    private fun copySelectedCells() {
        // Takes every pair of selected row and selected column, whether or not isCellSelected
        // holds, with null written as an empty string. Example: rows 0,1 and columns 2,3 holding
        // a, b, c, d give a\tb\nc\td.
        val text = selectedRows.joinToString("\n") { r ->
            selectedColumns.joinToString("\t") { c -> getValueAt(r, c)?.toString() ?: "" }
        }
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }

    /** クリップボードの文字（タブと改行で区切る）を、選択した先頭のセルから書き込む。1回のアンドゥで戻せる */
    private fun pasteToSelectedCells() {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) return
        val text = clipboard.getData(DataFlavor.stringFlavor) as? String ?: return
        // JTable reports the lowest selected row and column here, so pasting starts at the
        // selection's top-left; with no selection nothing happens.
        val row0 = selectedRow.takeIf { it >= 0 } ?: return
        val col0 = selectedColumn.takeIf { it >= 0 } ?: return
        val edits = ArrayList<UndoableEdit>()
        // Trailing line breaks are trimmed so no empty row is added, and each line drops the \r of
        // a CRLF ending. Example: a\tb\nc\n pasted at (2,1) writes a to (2,1), b to (2,2) and c to
        // (3,1).
        text.trimEnd('\n', '\r').split("\n").forEachIndexed { i, line ->
            line.trimEnd('\r').split("\t").forEachIndexed { j, value ->
                val r = row0 + i
                val c = col0 + j
                // Cells off the table or not editable are skipped. Values are written as Strings,
                // each after its old value is captured.
                if (r < rowCount && c < columnCount && isCellEditable(r, c)) {
                    edits.add(CellValueEdit(getValueAt(r, c), r, c, this))
                    setValueAt(value, r, c)
                }
            }
        }
        if (edits.isNotEmpty()) undoManager.addEdit(CompoundEdit(edits, this))
        repaint()
    }
    /** The selection mode of the rows (a [javax.swing.ListSelectionModel] constant). */
    var selectionMode: Int
        get() = selectionModel.selectionMode
        /**
         * Renamed on the JVM so the generated setter does not clash with JTable's
         * setSelectionMode(int), which it calls.
         */
        @JvmName("selectionModeValue") set(v) {
            setSelectionMode(v)
        }
}
