/*
 * Table model that serves each cell straight from the row vectors it was given and reports every
 * cell as not editable, so the table UI never starts an edit.
 */
package com.telvifen.cubism.appCtrlImpl.ui.dialog

import java.util.Vector

import javax.swing.table.DefaultTableModel

class ReadOnlyTableModel(private val rows: Vector<Vector<Any>>, private val columns: Vector<Any>) : DefaultTableModel(rows, columns) {
    override fun getColumnCount(): Int = super.getColumnCount()
    override fun getRowCount(): Int = super.getRowCount()
    override fun getColumnName(col: Int) = columns[col].toString()
    override fun getValueAt(row: Int, col: Int): Any = rows[row][col]
    /**
     * The column class comes from the cell in the first row, so this needs at least one row. With
     * rows present, it lets the table pick a renderer that fits each column's value type.
     */
    override fun getColumnClass(c: Int) = getValueAt(0, c).javaClass
    override fun isCellEditable(row: Int, column: Int) = false
    override fun setValueAt(aValue: Any?, row: Int, column: Int) {
        super.setValueAt(aValue, row, column)
    }
}
