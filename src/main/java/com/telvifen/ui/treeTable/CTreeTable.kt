package com.telvifen.ui.treeTable

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CScrollPane
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.event.ListSelectionListener
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.table.TableCellRenderer

/**
 * ツリーテーブル: a table whose rows are the shown rows of a tree, with the tree drawn in the tree
 * column (the column of class [TreeNodeEditor]) and the other columns as table cells.
 *
 * @param model ツリーテーブルのモデル
 * @param table 表 (a [CheckTable] draws boolean columns as check boxes)
 */
open class CTreeTable(val model: TreeTableModel, table: CheckTable = CheckTable()) : CWidget() {

    @HideInInspector
    @get:JvmName("jTableValue")
    val jTable: CheckTable = table

    fun getJTable(): CheckTable = jTable

    /** The tree of the tree column; it is also that column's renderer. */
    @HideInInspector
    val jTree: TreeCellTree = TreeCellTree(model, jTable)

    fun getJTree(): JTree = jTree

    init {
        // Set before the table gets the model, so that the first row count the table reads comes
        // from the tree.
        model.tree = jTree
        jTree.addTreeExpansionListener(object : TreeExpansionListener {
            // Expanding or collapsing changes which tree rows are shown, so every table row is
            // reloaded.
            override fun treeExpanded(event: TreeExpansionEvent?) = model.fireTableDataChanged()
            override fun treeCollapsed(event: TreeExpansionEvent?) = model.fireTableDataChanged()
        })
        jTable.model = model
        jTable.setDefaultRenderer(TreeNodeEditor::class.java, jTree)
        jTable.setDefaultEditor(TreeNodeEditor::class.java, PartsCellEditor(jTree, jTable))
        jTable.showHorizontalLines = false
        jTable.showVerticalLines = false
        jTable.intercellSpacing = Dimension(0, 0)
        // A tree row height of zero or less means rows of varying height, so the table keeps its
        // own. The tree is then set to the same height, so each tree row lines up with a table
        // row.
        jTable.rowHeight = jTree.rowHeight.takeIf { it > 0 } ?: jTable.rowHeight
        jTree.rowHeight = jTable.rowHeight
        // The table's row selection is the tree's selection.
        jTable.selectionModel.addListSelectionListener(ListSelectionListener {
            // Selected rows that have no tree path are dropped.
            val paths = jTable.selectedRows.toList().mapNotNull { row -> jTree.getPathForRow(row) }
            jTree.selectionPaths = paths.toTypedArray()
        })
        jComponent = jTable
    }

    /** 行 [row] が見えるようにスクロールする */
    @Suppress("UNUSED_PARAMETER")
    fun scrollToTargetRow(row: Int, scrollPane: CScrollPane?) {
        // A row outside the table is ignored.
        if (row < 0 || row >= jTable.rowCount) return
        jTable.scrollRectToVisible(jTable.getCellRect(row, 0, true))
    }

    /**
     * The tree drawn in the tree column: for each row it paints the whole tree shifted so that
     * the row's node lands in the cell.
     */
    class TreeCellTree(model: TreeTableModel, private val table: JTable) : JTree(model), TableCellRenderer {
        private var visibleRow = 0

        init {
            isRootVisible = false
            showsRootHandles = true
        }

        /**
         * The tree is always as tall as the whole table and placed at y 0. paint then shifts it up
         * to the row being rendered.
         */
        override fun setBounds(x: Int, y: Int, w: Int, h: Int) {
            super.setBounds(x, 0, w, table.height)
        }

        override fun paint(g: Graphics) {
            // Example: with rowHeight 20 and visibleRow 3, the tree is drawn 60 pixels higher, so
            // row 3 falls inside the cell.
            g.translate(0, -visibleRow * rowHeight)
            super.paint(g)
        }

        override fun getTableCellRendererComponent(
            table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int
        ): Component {
            background = if (isSelected) table.selectionBackground else table.background
            // paint reads this when the table paints the returned component for this row.
            visibleRow = row
            return this
        }
    }
}
