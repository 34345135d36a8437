package com.telvifen.ui.treeTable

import javax.swing.JTree
import javax.swing.table.AbstractTableModel
import javax.swing.tree.TreeModel

/**
 * ツリーテーブルのモデル: a tree model whose nodes have column values, and at the same time the
 * table model of the [CTreeTable] showing it, whose rows are the tree rows currently shown.
 */
abstract class TreeTableModel : AbstractTableModel(), TreeModel {

    /** 列 [column] のノード [node] の値 */
    abstract fun getValueAt(node: Any, column: Int): Any?

    /** 列 [column] のノード [node] の値を編集できるか */
    open fun isCellEditable(node: Any, column: Int): Boolean = getColumnClass(column) == TreeNodeEditor::class.java

    /** 列 [column] のノード [node] の値を設定する */
    open fun setValueAt(value: Any?, node: Any, column: Int) {}

    /** The tree showing the rows; set by the [CTreeTable]. */
    internal var tree: JTree? = null

    /** 表の行 [row] のノード (null outside the rows shown) */
    fun nodeForRow(row: Int): Any? = tree?.getPathForRow(row)?.lastPathComponent

    /**
     * The model has no rows until a CTreeTable sets the tree.
     */
    override fun getRowCount(): Int = tree?.rowCount ?: 0

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? =
        nodeForRow(rowIndex)?.let { getValueAt(it, columnIndex) }

    /**
     * A row with no node is never editable.
     */
    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean =
        nodeForRow(rowIndex)?.let { isCellEditable(it, columnIndex) } ?: false

    override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
        val node = nodeForRow(rowIndex) ?: return
        setValueAt(aValue, node, columnIndex)
        // A row with no node fires nothing. Otherwise only the changed cell is reported.
        fireTableCellUpdated(rowIndex, columnIndex)
    }
}
