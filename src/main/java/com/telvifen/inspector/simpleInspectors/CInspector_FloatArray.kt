/*
 * Edits a float array property as a table laid over a flat array, filled row by row. Only the
 * first object's array is shown. Any cell edit gives every object its own copy of the whole edited
 * array.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.FloatArrayDef
import com.telvifen.inspector.simpleInspectors.impl.CTable_For_CInspector
import com.telvifen.ui.CWidget

/**
 * 実数配列のインスペクタ: a table of the array of the first object (columns named by the
 * definition); an edited cell gives every object a copy of the edited array.
 */
class CInspector_FloatArray(val def: FloatArrayDef? = null) : CInspectorBase<FloatArray?>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    private val table = CTable_For_CInspector()

    /**
     * Without column names from the definition, a single "Value" column is used, so each element
     * gets its own row.
     */
    private val model = FloatArrayTableModel(def?.colNames?.toList()?.takeIf { it.isNotEmpty() } ?: listOf("Value"))

    override fun createControl(): CWidget {
        table.jTable.model = model
        // The model also fires for showValues' structure change, and the showing check keeps that
        // from becoming an edit; the copy keeps the model's array apart from the objects'.
        model.addTableModelListener { if (!showing) editAll(model.values.copyOf()) }
        return table
    }

    override fun showValues(values: List<FloatArray?>) {
        control
        // A copy is shown so that cell edits do not touch the object's array before the edit
        // event; a null array or no objects give an empty table.
        model.values = values.firstOrNull()?.copyOf() ?: floatArrayOf()
        model.fireTableStructureChanged()
        table.fitRows(model.rowCount)
    }

    /** The values row by row, one column per name. */
    private class FloatArrayTableModel(names: List<String>) : CAbstractTableModel(names, names.map { Float::class.java }) {
        var values = floatArrayOf()

        override fun getColumnCount(): Int = colNameList.size

        // Integer division drops trailing elements that do not fill a row; for example, 7 values
        // in 3 columns give 2 rows.
        override fun getRowCount(): Int = values.size / colNameList.size

        // Flat index: with three columns, row 1, column 2 is element 2 + 1 * 3 = 5.
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any = values[columnIndex + rowIndex * columnCount]

        override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
            // Text that does not parse as a float, or a value of any other type, leaves the cell
            // unchanged and fires no event.
            val v = when (aValue) {
                is Number -> aValue.toFloat()
                is String -> aValue.trim().toFloatOrNull() ?: return
                else -> return
            }
            values[columnIndex + rowIndex * columnCount] = v
            fireTableCellUpdated(rowIndex, columnIndex)
        }
    }
}
