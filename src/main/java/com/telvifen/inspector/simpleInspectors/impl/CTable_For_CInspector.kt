package com.telvifen.inspector.simpleInspectors.impl

import com.telvifen.ui.CWidget
import javax.swing.JScrollPane
import javax.swing.JTable

/**
 * インスペクタ用の表. The models of the array inspectors read and write the fields below: the
 * cell last changed (to drop a repeated set of the same cell) and the cell whose set ends an edit
 * (the cell the table has just written, after which the model reports the change).
 */
class CTable_For_CInspector : CWidget() {
    var lastChangedRow: Int? = null
    var lastChangedCol: Int? = null
    var setValueMaxRow: Int? = null
    var setValueMaxCol: Int? = null

    val jTable: JTable = object : JTable() {
        override fun setValueAt(aValue: Any?, row: Int, column: Int) {
            // Stores the model-side cell before writing, so the model can tell which cell the
            // table has just set.
            setValueMaxRow = convertRowIndexToModel(row)
            setValueMaxCol = convertColumnIndexToModel(column)
            super.setValueAt(aValue, row, column)
        }
    }

    init {
        // Column reordering is off, so view columns keep the model's order.
        jTable.tableHeader.reorderingAllowed = false
        // A cell edit ends when the table loses focus, so the typed value reaches the model.
        jTable.putClientProperty("terminateEditOnFocusLost", true)
        setJComponent(JScrollPane(jTable))
    }

    /** Fits the height of the view to [rows] rows. */
    fun fitRows(rows: Int) {
        // Shows between 1 and 8 rows, so an empty array keeps one row of space and a longer one
        // scrolls. With rowHeight 16, 3 rows and a header of 20, the height is 16*3+20+4 = 72.
        val h = jTable.rowHeight * rows.coerceIn(1, 8) + jTable.tableHeader.preferredSize.height + 4
        prefHeight = h
    }
}
