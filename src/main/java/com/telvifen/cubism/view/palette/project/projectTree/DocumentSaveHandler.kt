/*
 * Menu action that updates the modeling document and then its tree node.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class DocumentSaveHandler(
        val document: PJWrapper_CModelingDocument,
        val node: TreeSelector
) : (ActionEventWrapper) -> Unit {
    override fun invoke(e: ActionEventWrapper) {
        // The document is updated before the node that displays it.
        document.doc.update()
        node.update()
    }
}
