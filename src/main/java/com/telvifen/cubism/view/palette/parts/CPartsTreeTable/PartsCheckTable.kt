package com.telvifen.cubism.view.palette.parts.CPartsTreeTable

import com.telvifen.ui.treeTable.CheckTable
import com.telvifen.ui.treeTable.TreeTableModelBase
import java.awt.Component
import javax.swing.table.TableCellRenderer

/**
 * パーツパレットの表: the check table of the parts tree table. A row whose part is hidden or whose
 * object is locked through its parent is drawn greyed in the check columns.
 */
open class PartsCheckTable : CheckTable() {

    init {
        // All rows have the fixed height of 20 pixels.
        rowHeight = 20
        tableHeader = null
        // The table fills the viewport, so the empty area below the last row belongs to the table
        // and takes its background and mouse events.
        fillsViewportHeight = true
    }

    override fun prepareRenderer(renderer: TableCellRenderer, row: Int, column: Int): Component {
        val c = super.prepareRenderer(renderer, row, column)
        if (column == TreeTableModelBase.VISIBLE_COLUMN || column == TreeTableModelBase.LOCK_COLUMN) {
            val node = (model as? PartsTreeTableModel)?.nodeForRow(row) as? PartsTreeNode
            // Greyed only when the row's object has a parent that is not visible in the hierarchy.
            // A row without a node, without an object or without a parent stays enabled.
            c.isEnabled = node == null || node.node == null || node.source.parent?.isVisibleInHierarchy() != false
        }
        return c
    }

    /** The check columns keep the width of a check box. */
    override fun doLayout() {
        // The first two columns (fewer when the table has fewer) get the fixed width. This is done
        // before super.doLayout() so that the layout uses it.
        for (i in 0 until minOf(columnModel.columnCount, 2)) {
            columnModel.getColumn(i).apply {
                minWidth = CHECK_COLUMN_WIDTH
                maxWidth = CHECK_COLUMN_WIDTH
                preferredWidth = CHECK_COLUMN_WIDTH
            }
        }
        super.doLayout()
    }

    companion object {
        private const val CHECK_COLUMN_WIDTH = 22
    }
}
