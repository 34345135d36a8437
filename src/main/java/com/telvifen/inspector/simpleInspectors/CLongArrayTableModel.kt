/*
 * Maps a flat LongArray onto table cells with the same layout, edit filter and notification rule
 * as the Int model, but stores Longs. In normal layout cell (r, c) is values[c + r * columnCount].
 * When transposed it is values[r + c * rowCount]. The 100 ms window and the remembered row and
 * column live on the shared table object.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.inspector.simpleInspectors.impl.CTable_For_CInspector
import com.telvifen.serialize.DontObfuscate
import java.util.Date

@DontObfuscate
class CLongArrayTableModel(val table :CTable_For_CInspector, val _colNameList:List<String>) :
    CAbstractTableModel(_colNameList, _colNameList.map { Long::class.java }),ICopyable
{
    var values = longArrayOf(0)
    var transpose = false
    var preTime = 0L

    fun values(): LongArray = values

    // Transposed, the array length divided by the name count gives the columns: 8 values and 4
    // names give 2.
    override fun getColumnCount(): Int =
        if (transpose) {
            values.size / colNameList.size
        } else {
            colNameList.size
        }

    override fun getRowCount(): Int =
        if (transpose) {
            colNameList.size
        } else {
            // Any remainder is dropped by integer division, so 7 values over 3 columns give 2
            // rows.
            values.size / columnCount
        }
    override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
        val crntTime = Date().time
        // An edit that comes after 100 ms or more of quiet starts afresh. Only an edit that
        // repeats the same cell within that time is discarded below.
        if (crntTime - preTime> 100) {
            table.lastChangedRow = null
            table.lastChangedCol = null
        }
        preTime = crntTime
        if(table.lastChangedRow==rowIndex)
        {
            if(table.lastChangedCol==columnIndex)
            {
                table.lastChangedRow = null
                table.lastChangedCol = null
                return
            }
        }
        table.lastChangedRow = rowIndex
        table.lastChangedCol = columnIndex


        val currentValue =if (transpose) {
            values[rowIndex + columnIndex * rowCount]
        } else {
            values[columnIndex + rowIndex * columnCount]
        }

        val value:Long
        try {
            // Int values are widened, and Float values are truncated toward zero, so 2.9f stores
            // 2.
            value = when (aValue) {
                is Long -> aValue
                is Int -> aValue.toLong()
                is Float -> aValue.toLong()
                is String -> {
                    val str = aValue.trim()
                    // A sign prefix adjusts the current value: with 100 stored, "+20" gives 120
                    // and "-20" gives 80.
                    if (str.startsWith("-")) {
                        currentValue - str.drop(1).toLong()
                    } else if (str.startsWith("+")) {
                        currentValue + str.drop(1).toLong()
                    } else {
                        str.toLong()
                    }
                }
                else -> throw IllegalStateException("Not impl : " + aValue)
            }
        } catch (e: Exception) {
            // NumberFormatException and the unsupported-type exception both end the edit silently,
            // leaving the array untouched.
            return
        }
        if (transpose) {
            values[rowIndex + columnIndex * rowCount] = value
        } else {
            values[columnIndex + rowIndex * columnCount] = value
        }
        // The update event is fired only when both indices equal the table's setValueMaxRow and
        // setValueMaxCol.
        if(table.setValueMaxRow==rowIndex)
        {
            if(table.setValueMaxCol==columnIndex)
            {
                fireTableCellUpdated(rowIndex,columnIndex)
            }
        }
    }

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        return if (transpose) {
            values[rowIndex + columnIndex * rowCount]
        } else {
            values[columnIndex + rowIndex * columnCount]
        }
    }

    /** Copies the values and the layout of another model of the same kind. */
    override fun reinit(source: ICopyable, param: CopyParam) {
        // A source of any other class throws a ClassCastException. Copying the array means later
        // edits to one model don't show in the other.
        source as CLongArrayTableModel
        values = source.values.copyOf()
        transpose = source.transpose
    }
}
