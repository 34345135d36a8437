/*
 * Wraps a tree selection event and returns the TreeItems behind the source JTree's selected paths,
 * read again on each access.
 */
package com.telvifen.ui.tree.event

import com.telvifen.ui.tree.TreeItem
import com.telvifen.ui.tree.impl.itemFromPath

import javax.swing.JTree
import javax.swing.event.TreeSelectionEvent

class SelectedItems<T>(private val event: TreeSelectionEvent) {
    val selectedItems: List<TreeItem<T>>
        @JvmName("selectedItemsValue") get() = getSelectedItems()

    fun getSelectedItems(): List<TreeItem<T>> {
        val tree = event.source as JTree

        return tree.selectionModel.selectionPaths.mapNotNull{ itemFromPath(it) }
    }
}
