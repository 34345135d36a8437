/*
 * Saves the column widths of the search-and-replace dialog's table to user config whenever the
 * column model reports a margin change, which Swing fires while a column is being resized. Add,
 * remove, move and selection events are ignored. Each of the four columns is looked up by a fixed
 * index taken from the dialog, and its preferred width is stored under a matching key.
 */
package com.telvifen.cubism.appCtrlImpl.ui.dialog

import com.telvifen.util.UUConfig

import javax.swing.JTable
import javax.swing.event.ChangeEvent
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener

class ColumnWidthSaver(private val table: JTable) : TableColumnModelListener {
    override fun columnAdded(e: TableColumnModelEvent?) {}
    override fun columnRemoved(e: TableColumnModelEvent?) {}
    override fun columnMoved(e: TableColumnModelEvent?) {}
    /**
     * This can run many times during a single drag, and each call writes all four widths, not only
     * the one that changed. The dialog's four index constants must be valid positions in the
     * table's column model, or getColumn throws.
     */
    override fun columnMarginChanged(e: ChangeEvent?) {

        // 各カラムの幅をユーザ設定に保存する。
        UUConfig.set(
            SearchAndReplaceDialog.typeColumnWidthKey,
            table.columnModel.getColumn(SearchAndReplaceDialog.typeColumnIndex).preferredWidth
        )
        UUConfig.set(
            SearchAndReplaceDialog.parentColumnWidthKey,
            table.columnModel.getColumn(SearchAndReplaceDialog.parentColumnIndex).preferredWidth
        )
        UUConfig.set(
            SearchAndReplaceDialog.nameColumnWidthKey,
            table.columnModel.getColumn(SearchAndReplaceDialog.nameColumnIndex).preferredWidth
        )
        UUConfig.set(
            SearchAndReplaceDialog.idColumnWidthKey,
            table.columnModel.getColumn(SearchAndReplaceDialog.idColumnIndex).preferredWidth
        )
    }

    override fun columnSelectionChanged(e: ListSelectionEvent?) {}
}
