/*
 * Checks that opening game data needs DebugUtil's local debug flag. With the flag off the command
 * opens nothing; with it on it opens a game data document for this model. That document must share
 * the model's canvas size and parameter sources and list the root part as its only part.
 */
package com.telvifen.cubism.appCtrlImpl.commands

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.gameData.CGameDataDocument
import com.telvifen.util.DebugUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Debug: the game data of the current model opened as a document (only on a machine started for local debugging). */
class OpenGameDataTest {

    private fun localDebug(on: Boolean) {
        // Uses reflection to set the private field alphaLocal on the DebugUtil object.
        DebugUtil::class.java.getDeclaredField("alphaLocal").apply { isAccessible = true }.setBoolean(DebugUtil, on)
    }

    @Test
    fun theGameDataOfTheModelOpensOnlyWhenDebuggingLocally() {
        val doc = EditorFixture.newModel()
        // Counts only game data documents whose model source is this very source, compared by
        // identity.
        fun gameDocs() = onUi { appCtrl.allDocs.filterIsInstance<CGameDataDocument>().filter { it.modelSource === doc.modelSource } }

        EditorFixture.click("CMD_OPEN_GAME_DATA")
        assertTrue(gameDocs().isEmpty())

        localDebug(true)
        try {
            EditorFixture.click("CMD_OPEN_GAME_DATA")
        } finally {
            // The flag is cleared in finally so later tests run with it off.
            localDebug(false)
        }
        val game = gameDocs().single().gameData
        assertEquals(listOf(doc.modelSource.canvas.pixelWidth, doc.modelSource.canvas.pixelHeight),
                listOf(game.canvas.pixelWidth, game.canvas.pixelHeight))
        assertEquals(doc.modelSource.parameterSourceSet.sources.toList(), game.parameterSourceSet.sources.toList())
        // The new model has only its root part, so the part list holds exactly that part.
        assertEquals(listOf(doc.modelSource.rootPart), game.partList.toList())
    }
}
