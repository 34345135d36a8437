/*
 * Exposes a tree of TreeTableNode objects both as a Swing tree model and as a three-column table
 * model: two Boolean flag columns, then a column whose value is the node itself. Children come
 * from childNodes(), so null entries are skipped and all child indices refer to that filtered
 * list. Flag edits go through setVisible and setLocked, which call the toggle methods only when
 * the value actually changes.
 */
package com.telvifen.ui.treeTable

import javax.swing.event.TreeModelListener
import javax.swing.tree.TreePath

/**
 * [TreeTableNode] の木のツリーテーブルモデル, with the columns [defaultColumnNames]: the visible
 * and the locked flag (check boxes) and the tree column with the names.
 *
 * @param root ルートノード
 */
open class TreeTableModelBase(private val root: TreeTableNode) : TreeTableModel() {

    override fun getRoot(): Any = root

    override fun getChild(parent: Any?, index: Int): Any = (parent as TreeTableNode).childNodes()[index]

    /**
     * A parent that is null or not a TreeTableNode counts as having no children, so isLeaf reports
     * true for it.
     */
    override fun getChildCount(parent: Any?): Int = (parent as? TreeTableNode)?.childNodes()?.size ?: 0

    override fun isLeaf(node: Any?): Boolean = getChildCount(node) == 0

    override fun getIndexOfChild(parent: Any?, child: Any?): Int =
        (parent as? TreeTableNode)?.childNodes()?.indexOf(child) ?: -1

    override fun valueForPathChanged(path: TreePath?, newValue: Any?) {}

    /**
     * Tree listeners are kept in the listenerList inherited from AbstractTableModel. They are
     * stored under the TreeModelListener class, which keeps them apart from the table listeners.
     */
    override fun addTreeModelListener(l: TreeModelListener?) {
        listenerList.add(TreeModelListener::class.java, l)
    }

    override fun removeTreeModelListener(l: TreeModelListener?) {
        listenerList.remove(TreeModelListener::class.java, l)
    }

    override fun getColumnCount(): Int = defaultColumnNames.size

    override fun getColumnName(column: Int): String = defaultColumnNames[column]

    override fun getColumnClass(column: Int): Class<*> = when (column) {
        VISIBLE_COLUMN, LOCK_COLUMN -> java.lang.Boolean.TYPE
        else -> TreeNodeEditor::class.java
    }

    override fun getValueAt(node: Any, column: Int): Any? {
        val n = node as TreeTableNode
        return when (column) {
            // A flag that is still unknown (null) shows as false, an unchecked box.
            VISIBLE_COLUMN -> n.visible ?: false
            LOCK_COLUMN -> n.locked ?: false
            else -> n
        }
    }

    override fun isCellEditable(node: Any, column: Int): Boolean = column < defaultColumnNames.size

    override fun setValueAt(value: Any?, node: Any, column: Int) {
        val n = node as TreeTableNode
        // A value that is not a Boolean is ignored, and the name column is never written.
        val b = value as? Boolean ?: return
        when (column) {
            VISIBLE_COLUMN -> n.setVisible(b)
            LOCK_COLUMN -> n.setLocked(b)
        }
    }

    companion object {
        const val VISIBLE_COLUMN = 0
        const val LOCK_COLUMN = 1
        const val NAME_COLUMN = 2

        /** 基本の列の名前 */
        val defaultColumnNames: Array<String> = arrayOf("Visible", "Lock", "Name")
    }
}
