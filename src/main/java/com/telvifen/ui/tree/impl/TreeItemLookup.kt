/*
 * Resolves TreeItems stored as user objects of DefaultMutableTreeNodes, giving null when the node
 * type or user object does not match.
 */
package com.telvifen.ui.tree.impl

import com.telvifen.ui.tree.TreeItem

import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

@Suppress("UNCHECKED_CAST")
fun <T> itemFromPath(path: TreePath) = (path.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? TreeItem<T>
fun itemFromNode(node: DefaultMutableTreeNode) = node.userObject as? TreeItem<*>

/**
 * ツリーのパスやノードから [TreeItem] を引く窓口 (the functions above in call form).
 */
object TreeItemLookup {
    val instance get() = this

    // Qualified names are needed, since unqualified calls would resolve to these members and
    // recurse.
    fun <T> itemFromPath(path: TreePath): TreeItem<T>? = com.telvifen.ui.tree.impl.itemFromPath(path)

    fun itemFromNode(node: DefaultMutableTreeNode): TreeItem<*>? = com.telvifen.ui.tree.impl.itemFromNode(node)
}
