/*
 * Shows a flat IntArray as an editable table of Ints, row-major normally and column-major when
 * transposed, with the name list fixing one dimension. setValueAt uses the table's
 * lastChangedRow/Col to drop a fast repeated edit of one cell, and uses setValueMaxRow/Col to
 * decide when to notify.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.inspector.simpleInspectors.impl.CTable_For_CInspector
import com.telvifen.serialize.DontObfuscate
import java.util.Date

@DontObfuscate
class CIntArrayTableModel(val table: CTable_For_CInspector, val _colNameList: List<String>) :
        CAbstractTableModel(_colNameList, _colNameList.map { Int::class.java }), ICopyable {

    var values = intArrayOf(0)
    var transpose = false
    var preTime = 0L

    fun values(): IntArray = values

    // When transposed, each name becomes a row and the columns are the array length over the name
    // count, e.g. 6 values with 2 names give 3 columns.
    override fun getColumnCount(): Int = if (transpose) values.size / colNameList.size else colNameList.size

    override fun getRowCount(): Int = if (transpose) colNameList.size else values.size / getColumnCount()

    override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
        val crntTime = Date().time
        // A gap of more than 100 ms forgets the previous cell, so only a second edit of the same
        // cell within 100 ms is ignored.
        if (crntTime - preTime > 100) {
            table.lastChangedRow = null
            table.lastChangedCol = null
        }
        preTime = crntTime
        if (table.lastChangedRow == rowIndex && table.lastChangedCol == columnIndex) {
            table.lastChangedRow = null
            table.lastChangedCol = null
            return
        }
        table.lastChangedRow = rowIndex
        table.lastChangedCol = columnIndex


        val currentValue = if (transpose) {
            values[rowIndex + columnIndex * getRowCount()]
        } else {
            values[columnIndex + rowIndex * getColumnCount()]
        }

        val value: Int
        try {
            value = when (aValue) {
                is Int -> aValue
                is Float -> aValue.toInt()
                is String -> {
                    val str = aValue.trim()
                    when {
                        str.startsWith("-") -> {
                            // A leading sign makes the edit relative: with 10 stored, "-3" gives 7
                            // and "+3" gives 13, so "-5" subtracts 5 rather than storing -5.
                            currentValue - str.drop(1).toInt()
                        }
                        str.startsWith("+") -> {
                            currentValue + str.drop(1).toInt()
                        }
                        else -> str.toInt()
                    }
                }
                else -> throw IllegalStateException("Not impl : " + aValue)
            }
        } catch (e: Exception) {
            // Bad number text or an unsupported type leaves the cell unchanged and fires nothing.
            return
        }
        if (transpose) {
            values[rowIndex + columnIndex * getRowCount()] = value
        } else {
            values[columnIndex + rowIndex * getColumnCount()] = value
        }
        // Listeners hear of the change only for the cell named by setValueMaxRow/Col.
        if (table.setValueMaxRow == rowIndex && table.setValueMaxCol == columnIndex) {
            fireTableCellUpdated(rowIndex, columnIndex)
        }
    }

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        return if (transpose) {
            values[rowIndex + columnIndex * getRowCount()]
        } else {
            values[columnIndex + rowIndex * getColumnCount()]
        }
    }

    /** Copies the values and the layout of another model of the same kind. */
    override fun reinit(source: ICopyable, param: CopyParam) {
        // Any source of another class throws here, and the copied array keeps the two models from
        // sharing storage.
        source as CIntArrayTableModel
        values = source.values.copyOf()
        transpose = source.transpose
    }
}
