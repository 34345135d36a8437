package com.telvifen.cubism.doc.modeling

import com.telvifen.ui.event.ActionEventWrapper

/**
 * Saves the document to its current file.
 */
internal class SaveDocumentWithFileHandler(
    private val document: CModelingDocument
) : (ActionEventWrapper) -> Unit {

    override fun invoke(p1: ActionEventWrapper) {
        // Passes the document's current file, unlike the handler that passes null.
        document.saveDocument(document.file)
    }

}
