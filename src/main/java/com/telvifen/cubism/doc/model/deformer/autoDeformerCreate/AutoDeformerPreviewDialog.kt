package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.undo.CUndoManager

/**
 * Preview of the deformers the auto-creation proposes: the user rearranges the tree (drag and drop)
 * before the deformers are made; the moves have their own undo history.
 */
class AutoDeformerPreviewDialog(val root: AutoDeformerNode) {
    val treeView = AutoDeformerTreeView(root)

    /** ツリーの編集の Undo 履歴 */
    val undoManager = CUndoManager()

    /** 選択中のノード */
    val selectedNodes: List<AutoDeformerNode>
        get() = treeView.selectedNodes

    /** ツリーを描き直して [selection] を選択する */
    fun refresh(selection: List<AutoDeformerNode>) {
        treeView.reload()
        treeView.tree.selected = selection
    }
}
