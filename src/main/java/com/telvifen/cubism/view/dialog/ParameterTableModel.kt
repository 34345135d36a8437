/*
 * A read-only Swing table model that serves cell values from the row vectors captured at
 * construction. It reads column names and column count from the owning dialog.
 */
package com.telvifen.cubism.view.dialog

import java.util.Vector
import javax.swing.table.DefaultTableModel

class ParameterTableModel
internal constructor(rows: Vector<Vector<Any>>, dialog: ParameterTableDialog, columnNames: Vector<Any>) :
    DefaultTableModel(rows, columnNames) {
    // Holds the rows passed to the constructor; getValueAt and getRowCount read this rather than
    // dataVector.
    private val rows: Vector<Vector<Any>>

    override fun getColumnCount(): Int {
        // The superclass constructor asks for the counts before the fields are assigned
        val owner: ParameterTableDialog? = dialog
        return if (owner == null) columnIdentifiers.size else ParameterTableDialog.getColumnNames(owner).size
    }

    // The nullable local lets this run before init assigns rows, even though the declared type is
    // non-null.
    override fun getRowCount(): Int {
        val data: Vector<Vector<Any>>? = rows
        return data?.size ?: dataVector.size
    }

    override fun getColumnName(column: Int): String {
        return ParameterTableDialog.getColumnNames(dialog).get(column).toString()
    }

    override fun getValueAt(row: Int, column: Int): Any {
        return rows[row][column]
    }

    // Infers each column's class from row 0, so a table with no rows cannot answer; an Integer in
    // row 0, for example, makes the column render as Integer.
    override fun getColumnClass(columnIndex: Int): Class<*> {
        return this.getValueAt(0, columnIndex).javaClass
    }

    // No cell is editable, so the table never opens an editor.
    override fun isCellEditable(row: Int, column: Int): Boolean {
        return false
    }

    override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
        super.setValueAt(aValue, rowIndex, columnIndex)
    }

    private val dialog: ParameterTableDialog

    init {
        this.rows = rows
        this.dialog = dialog
    }
}
