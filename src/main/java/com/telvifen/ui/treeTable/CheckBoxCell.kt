package com.telvifen.ui.treeTable

import javax.swing.JCheckBox

/**
 * 表のチェックボックスのセル (renderer and editor component of a [CheckTable]). It knows the
 * column it is drawn for, so a subclass can look different per column.
 */
open class CheckBoxCell : JCheckBox() {
    /**
     * -1 until a column has been set.
     */
    private var columnIndex = -1

    fun getColumnIndex(): Int = columnIndex

    fun setColumnIndex(column: Int) {
        columnIndex = column
    }
}
