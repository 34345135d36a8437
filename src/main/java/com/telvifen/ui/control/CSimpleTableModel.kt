package com.telvifen.ui.control

import javax.swing.table.AbstractTableModel

/**
 * 単純な表のモデル: the cells are one flat list in row order ([values]: the cell at row r and
 * column c is `values[r * columnCount + c]`); the columns have fixed names and classes. Columns
 * and rows can be made read-only ([unEditabledColumns], [unEditabledRows]).
 *
 * @param values セルの値 (row by row; the list is used, not copied)
 * @param columnNames 列の名前
 * @param columnClasses 列の値のクラス
 */
open class CSimpleTableModel(
    values: List<*>,
    private val columnNames: List<String>,
    private val columnClasses: List<Class<*>>
) : AbstractTableModel() {

    /** セルの値 (row by row) */
    @Suppress("UNCHECKED_CAST")
    val values: MutableList<Any?> = values as MutableList<Any?>

    /** 編集できない列 */
    var unEditabledColumns: Array<Int>? = null

    /**
     * This is renamed because it has the same signature as the setter of unEditabledColumns.
     */
    @JvmName("setUnEditabledColumnsValue")
    fun setUnEditabledColumns(columns: Array<Int>?) {
        unEditabledColumns = columns
    }

    /** 編集できない行 */
    var unEditabledRows: Array<Int>? = null

    /**
     * Integer division drops a partial last row, so 7 values in 3 columns give 2 rows and the 7th
     * value is not shown; 0 columns give 0 rows.
     */
    override fun getRowCount(): Int = if (columnCount == 0) 0 else values.size / columnCount

    override fun getColumnCount(): Int = columnNames.size

    override fun getColumnName(column: Int): String = columnNames[column]

    override fun getColumnClass(columnIndex: Int): Class<*> = columnClasses[columnIndex]

    /**
     * Row 2, column 1 with 3 columns reads values[7].
     */
    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? = values[rowIndex * columnCount + columnIndex]

    override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
        values[rowIndex * columnCount + columnIndex] = aValue
        // Only that one cell is reported as changed.
        fireTableCellUpdated(rowIndex, columnIndex)
    }

    /**
     * A null array locks nothing; a cell is editable only when neither its column nor its row is
     * listed.
     */
    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean =
        unEditabledColumns?.contains(columnIndex) != true && unEditabledRows?.contains(rowIndex) != true

    /** The cells, row after row (the list itself, so changes show in the table). */
    @Suppress("UNCHECKED_CAST")
    @JvmName("valuesList")
    fun getValues(): java.util.ArrayList<Any> = values as java.util.ArrayList<Any>
}
