package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import jp.lanlanex.ui.event.UiEvent

/**
 * After an undo or redo of a tree edit, redraws the preview tree and selects the moved [nodes].
 */
class UndoRedoRefresher(
    private val dialog: AutoDeformerPreviewDialog,
    private val nodes: List<AutoDeformerNode>
) : (UiEvent) -> Unit {
    override fun invoke(e: UiEvent) {
        // Reselects the same node objects on every undo and redo, wherever they now sit.
        dialog.refresh(nodes)
    }
}
