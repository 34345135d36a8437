/*
 * Unwraps tree nodes into the objects they carry: nodes with no value are dropped, then items with
 * no object, and values keeps the node order.
 */
package com.telvifen.inspector.inspectorTree

import com.telvifen.ui.tree.TreeNode
import com.telvifen.ui.tree.a.TransferInfo

class TreeNodeValues (

    private val nodes:List<TreeNode<com.telvifen.inspector.inspectorTree.TreeItem>>,

    val tree: TransferInfo<com.telvifen.inspector.inspectorTree.TreeItem>

) {

    private val treeItems = nodes.mapNotNull {
        it.value
    }

    val values: List<Any>

    init {
        values = treeItems.mapNotNull { treeItem -> treeItem.item }

    }

}
