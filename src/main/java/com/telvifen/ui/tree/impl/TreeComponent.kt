/*
 * Builds the Swing tree behind a CTree: a DefaultTreeModel starting with an empty root, a TreeEx
 * view on it with a custom UI, and one DnDTransferHandler that is attached only while dragging is
 * enabled. Property initializers run before the init block, so jTree exists when the UI is
 * installed.
 */
package com.telvifen.ui.tree.impl

import com.telvifen.ui.swingImpl.TreeEx
import com.telvifen.ui.tree.CTree

import javax.swing.DropMode
import javax.swing.JTree
import javax.swing.plaf.basic.BasicTreeUI
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

class TreeComponent<T>(cTree: CTree<T>) {
    private val tree = cTree

    val transferHandler = DnDTransferHandler(tree)

    fun treeTransferHandler(): DnDTransferHandler<T> = transferHandler
    val treeModel = DefaultTreeModel(DefaultMutableTreeNode())
    val jTree: JTree = TreeEx(treeModel)

    /**
     * Starts false, so a new tree has no transfer handler until setDragEnabled(true).
     */
    private var dragEnabled = false

    val rootNode: DefaultMutableTreeNode
        get() = treeModel.root as DefaultMutableTreeNode

    fun setRootNode(node: DefaultMutableTreeNode) {
        treeModel.setRoot(node)
    }

    init {
        jTree.setUI(createTreeUI())
    }

    fun setDragEnabled(enabled: Boolean) {
        // Only a change reaches Swing; repeating the current value does nothing.
        if (dragEnabled != enabled){
            applyDragMode(enabled)
        }
        dragEnabled = enabled
    }

    private fun applyDragMode(enabled: Boolean) {
        if (enabled) {
            jTree.setTransferHandler(transferHandler)
            jTree.setDragEnabled(true)
            jTree.setDropMode(DropMode.ON_OR_INSERT)
        } else {
            // Removing the handler also stops drops; the drop mode is left as it was.
            jTree.setTransferHandler(null)
            jTree.setDragEnabled(false)
        }
    }

    // Expand controls are drawn for every non-leaf node, even ones not yet expanded.
    private fun createTreeUI(): BasicTreeUI = object : BasicTreeUI() {
        override fun shouldPaintExpandControl(
            path: TreePath,
            row: Int,
            isExpanded: Boolean,
            hasBeenExpanded: Boolean,
            isLeaf: Boolean
        ): Boolean = !isLeaf
    }
}
