/*
 * This is a function object that, when invoked with an action event, saves the document to the
 * document's own file; the event's contents are not used.
 */
package com.telvifen.cubism.doc.gameData

import com.telvifen.ui.event.ActionEventWrapper

internal class DocumentSaveHandler(private val document : CGameDataDocument) : (ActionEventWrapper) -> Unit {

    private fun onSave(event: ActionEventWrapper) {
        this.document.saveDocument(this.document.file)
    }

    override fun invoke(event: ActionEventWrapper) {
        onSave(event)
    }
}
