package com.telvifen.ui.treeTable

import java.awt.Component
import java.awt.event.MouseEvent
import java.util.EventObject
import javax.swing.AbstractCellEditor
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.tree.TreePath

/**
 * ツリー列のセルエディタ of a [CTreeTable]. It edits nothing: a click on a node's expand handle
 * opens or closes the node, any other click just selects the row.
 */
class PartsCellEditor(private val tree: JTree, private val table: JTable) : AbstractCellEditor(), TreeNodeEditor {

    override fun getCellEditorValue(): Any? = null

    override fun getTableCellEditorComponent(
        table: JTable?, value: Any?, isSelected: Boolean, row: Int, column: Int
    ): Component = tree

    /**
     * クリックがノードの開閉ハンドルの上か. [event] is in table coordinates; the handle lies in the
     * indent left of the node's label.
     */
    fun isToggleClick(path: TreePath?, event: MouseEvent): Boolean {
        if (path == null || tree.model.isLeaf(path.lastPathComponent)) return false
        val bounds = tree.getPathBounds(path) ?: return false
        val column = table.columnAtPoint(event.point)
        if (column < 0) return false
        // Click x relative to the tree column's left edge. Row 0 is used because a column's x is
        // the same in every row.
        val x = event.x - table.getCellRect(0, column, true).x
        // The handle width is taken as the row height, at least 16. Example: bounds.x 40 and
        // height 18 accept x from 22 to 39.
        val indent = bounds.height.coerceAtLeast(16)
        return x < bounds.x && x >= bounds.x - indent
    }

    /** A press on a handle toggles the node; the cell itself is never edited. */
    override fun isCellEditable(e: EventObject?): Boolean {
        val event = e as? MouseEvent ?: return false
        if (event.id != MouseEvent.MOUSE_PRESSED || event.button != MouseEvent.BUTTON1) return false
        // A point below the last row gives no path, and isToggleClick rejects a null path.
        val row = table.rowAtPoint(event.point)
        val path = tree.getPathForRow(row)
        if (isToggleClick(path, event)) {
            if (tree.isExpanded(path)) tree.collapsePath(path) else tree.expandPath(path)
        }
        // Always false, so the table never starts an editor here. Toggling the node above is the
        // only effect of the press.
        return false
    }
}
