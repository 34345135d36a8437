package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.ui.tree.CTree

/**
 * The tree of proposed deformers and the art meshes under them, drawn by [DeformerTreeCellRenderer].
 */
class AutoDeformerTreeView(val root: AutoDeformerNode) {
    /**
     * The tree is built once from root; after moving nodes, call reload so the view shows the new
     * order.
     */
    val tree: CTree<TreeNodeData> = CTree(root).apply {
        jTree.cellRenderer = DeformerTreeCellRenderer()
    }

    /** 選択中のノード */
    val selectedNodes: List<AutoDeformerNode>
        get() = tree.selected.filterIsInstance<AutoDeformerNode>()

    /** ノードの並びが変わったあとに描き直す */
    fun reload() = tree.reload()
}
