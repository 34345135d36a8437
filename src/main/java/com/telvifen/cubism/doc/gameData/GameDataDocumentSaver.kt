package com.telvifen.cubism.doc.gameData

import com.telvifen.ui.event.ActionEventWrapper

/**
 * Saves the game data document when the action fires.
 */
class GameDataDocumentSaver(
    private val document: CGameDataDocument
) : (ActionEventWrapper) -> Unit {

    /**
     * Passes null to saveDocument, so no target is named here; what null selects is left to the
     * document.
     */
    override fun invoke(event: ActionEventWrapper) {
        // saveDocument's result does not reach the action. Without a file yet, saveDocument(null)
        // writes nothing.
        document.saveDocument(null)
    }

}
