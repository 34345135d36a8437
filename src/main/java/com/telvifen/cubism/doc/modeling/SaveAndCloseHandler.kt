package com.telvifen.cubism.doc.modeling

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Saves the document and updates the tree selector.
 */
internal class SaveAndCloseHandler(
    private val document: CModelingDocument,
    private val callback: TreeSelector
) : (ActionEventWrapper) -> Unit {

    override fun invoke(p1: ActionEventWrapper) {
        // Save changes.
        document.save()

        // Runs after the save so the tree reflects the saved state.
        callback.update()
    }

}
