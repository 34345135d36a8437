package com.telvifen.inspector.simpleInspectors

import javax.swing.table.AbstractTableModel

/**
 * インスペクタの表のモデル: the column names and classes are given; every cell can be edited.
 * When the model has more columns than names (a transposed table), the names repeat.
 */
abstract class CAbstractTableModel(val colNameList: List<String>, val colClassList: List<Class<*>>) : AbstractTableModel() {

    /**
     * Names repeat by modulo: with names [x, y], column 3 is y. No names gives the default A, B, C
     * headings.
     */
    override fun getColumnName(column: Int): String =
        if (colNameList.isEmpty()) super.getColumnName(column) else colNameList[column % colNameList.size]

    /**
     * Without classes every column is Any, so the table uses its default renderer and editor.
     */
    override fun getColumnClass(columnIndex: Int): Class<*> =
        if (colClassList.isEmpty()) Any::class.java else colClassList[columnIndex % colClassList.size]

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = true
}
