/*
 * Action handler that ignores its event and calls saveDocument on the held document with a null
 * argument.
 */
package com.telvifen.cubism.doc.modeling

import com.telvifen.ui.event.ActionEventWrapper

internal class SaveDocumentHandler(
    private val document: CModelingDocument
) : (ActionEventWrapper) -> Unit {

    override fun invoke(p1: ActionEventWrapper) {
        document.saveDocument(null)
    }

}
