/*
 * Maps a tree-table node to the source it displays, and assumes every node is a PartsTreeNode.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeNode
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.ui.treeTable.TreeTableNode

internal object GetSourceMapper : (TreeTableNode) -> ACParameterControllableSource {
    override fun invoke(node: TreeTableNode): ACParameterControllableSource {
        // A node of any other type throws ClassCastException here.
        return (node as PartsTreeNode).getSource()
    }
}
