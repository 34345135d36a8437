/*
 * Bundles tree nodes with their transfer info; only the nodes are exposed.
 */
package com.telvifen.inspector.inspectorTree

import com.telvifen.ui.tree.TreeNode
import com.telvifen.ui.tree.a.TransferInfo

class TreeNodeList(

    val nodes:List<TreeNode<com.telvifen.inspector.inspectorTree.TreeItem>>,

    private val transferInfo: TransferInfo<com.telvifen.inspector.inspectorTree.TreeItem>

)
