/*
 * Maps TreeItems to TreePaths built from their nodes for selecting, deselecting and scrolling a
 * JTree, and maps the selection back to items or to a drag payload.
 */
package com.telvifen.ui.tree.impl

import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.TreeFlavors
import com.telvifen.ui.tree.TreeItem

import javax.activation.DataHandler
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

object TreeSelections {
    fun <T> selectItems(tree: JTree, list: List<TreeItem<T>>) {
        // Replaces rather than extends the selection; an empty list leaves nothing selected.
        tree.selectionModel.clearSelection()
        list.forEach {
            tree.selectionModel.addSelectionPath(TreePath(it.node.path))
        }
    }

    fun <T> selectItem(tree: JTree, item: TreeItem<T>) {
        tree.selectionModel.addSelectionPath(TreePath(item.node.path))
    }

    fun <T> deselectItem(tree: JTree, item: TreeItem<T>) {
        tree.selectionModel.removeSelectionPath(TreePath(item.node.path))
    }

    fun <T> getSelectedItems(tree: JTree) =
        // 結合性のせいで<T>要る...
        tree.selectionPaths?.mapNotNull<TreePath,TreeItem<T>>{ itemFromPath(it) } ?: listOf<TreeItem<T>>()

    fun <T> scrollToItem(tree: JTree, item: TreeItem<T>) = tree.scrollPathToVisible(TreePath(item.node.path))

    /**
     * Wraps the selected nodes as an array under treeItemFlavor's MIME type; with nothing selected
     * selectionPaths is null and no handler is made.
     */
    fun <T> createDataHandler(tree: CTree<T>): DataHandler? {
        val selectionPaths = tree.jTree.selectionPaths
        return selectionPaths
            ?.map { it.lastPathComponent as DefaultMutableTreeNode }
            ?.toTypedArray()
            ?.let { DataHandler(it, TreeFlavors.treeItemFlavor.mimeType) }
    }
}
