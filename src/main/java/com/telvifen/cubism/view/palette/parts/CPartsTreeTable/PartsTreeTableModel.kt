/*
 * Extends the base tree table model with two columns, Overlap and Draw order, placed after the
 * base ones, and serves each row's PartsTreeNode status and drawOrder for them. Column indexes are
 * offsets past the base model's default column names, and the companion exposes the absolute
 * indexes for the view.
 */
package com.telvifen.cubism.view.palette.parts.CPartsTreeTable

import com.telvifen.ui.treeTable.TreeTableModelBase

/**
 * TreeTableModel
 *
 */
class PartsTreeTableModel(node: PartsTreeNode) : TreeTableModelBase(node) {

    override fun getColumnCount(): Int {
        return super.getColumnCount() + columnNames.size
    }

    override fun getColumnName(column: Int): String {
        return if (column >= baseColumnCount) {
            columnNames[column - baseColumnCount]
        } else super.getColumnName(column)
    }

    override fun getColumnClass(column: Int): Class<*> {
        return if (column >= baseColumnCount) {
            columnClasses[column - baseColumnCount]
        } else super.getColumnClass(column)
    }

    /**
     * Columns past the base are mapped by name to their slot; for example, with two base columns,
     * column 2 returns status and column 3 returns drawOrder. Any node here must be a
     * PartsTreeNode, or the cast throws.
     */
    override fun getValueAt(node: Any, column: Int): Any? {
        return if (column >= baseColumnCount) {
            val partsTableNode = node as PartsTreeNode

            when (column - baseColumnCount) {
                columnNames.indexOf("Overlap") -> partsTableNode.status
                columnNames.indexOf("Draw order") -> partsTableNode.drawOrder
                else -> null
            }

        } else {
            super.getValueAt(node, column)
        }
    }

    companion object {
        /**
         * List of column names
         */
        private val columnNames = arrayOf(
            "Overlap",
            "Draw order"
        )

        /**
         * The absolute index is the base count plus the position in columnNames, and
         * CPartsTreeTable uses it to style the column.
         */
        val overlapColumnIndex: Int
            get() = baseColumnCount + columnNames.indexOf("Overlap")

        val drawOrderColumnIndex: Int
            get() = baseColumnCount + columnNames.indexOf("Draw order")

        /**
         * List of the corresponding class names
         */
        private val columnClasses = arrayOf<Class<*>>(
            PartRenderState::class.java, // overlap
            Int::class.javaPrimitiveType!! // draw order
        )

        /**
         * The number of columns of the base model
         */
        private val baseColumnCount: Int
            get() = TreeTableModelBase.defaultColumnNames.size

    }

}
