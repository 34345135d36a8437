@file:JvmName("TreeItemLookup")

package com.telvifen.ui.tree.impl

import com.telvifen.ui.tree.TreeItem

import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

@Suppress("UNCHECKED_CAST")
fun <T> itemFromPath(path: TreePath) = (path.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? TreeItem<T>
/**
 * Returns null when the node carries some other user object.
 */
fun itemFromNode(node: DefaultMutableTreeNode) = node.userObject as? TreeItem<*>
