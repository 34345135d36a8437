/*
 * Table cell renderer that colors each cell by whether it equals its mirror cell across the
 * separator column at index offset. Cells left of the separator are compared with cells to its
 * right, and the reverse.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ViewerConstants
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

class DifferencePicker(private val offset: Int) : DefaultTableCellRenderer() {

    override fun getTableCellRendererComponent(
        table: JTable?,
        value: Any?,
        isSelected: Boolean,
        hasFocus: Boolean,
        row: Int,
        column: Int
    ): Component {
        val c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)

        // This background stays only for the separator column itself, where neither branch below
        // runs.
        c.background = ViewerConstants.themeAwtColor4

        // Each cell is compared with its counterpart on the other side of the offset column
        if (column < offset) {
            // With offset 3, column 0 pairs with column 4; a mismatch gives themeAwtColor3 and a
            // match gives themeAwtColor1.
            if (value != table?.getValueAt(row, column + 1 + offset)) {
                c.background = ViewerConstants.themeAwtColor3
            } else {
                c.background = ViewerConstants.themeAwtColor1
            }
        }

        if (column > offset) {
            // The reverse mapping: with offset 3, column 4 maps back to column 0, and a match here
            // gives themeAwtColor2.
            if (value != table?.getValueAt(row, column + -1 - offset)) {
                c.background = ViewerConstants.themeAwtColor3
            } else {
                c.background = ViewerConstants.themeAwtColor2
            }
        }
        return c
    }

}
