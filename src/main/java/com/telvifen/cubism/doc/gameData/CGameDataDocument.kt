package com.telvifen.cubism.doc.gameData

import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.IFileContent
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.doc.IEditMode
import com.telvifen.serialize.UUSerialize
import com.telvifen.util.verify.VerifyState
import java.io.File

/**
 * A game-data document: the [CGameData] made from a model (its parameters, parts, textures and
 * canvas), edited in [CGameDataEditMode_Main] and saved to its own file.
 *
 * @param file the file the document is saved to; null until it is first saved
 * @param gameData the game data made from [modelSource]
 */
class CGameDataDocument(
    val completePack: CECompletePack,
    val modelSource: CModelSource,
    override var file: File? = null,
    val gameData: CGameData = CGameData.createFromModel(modelSource)
) : IDocument, IFileContent {

    /**
     * Made together with the document, so each document has its own edit mode.
     */
    val editMode: CGameDataEditMode_Main = CGameDataEditMode_Main(completePack, this)

    /** When the document was last changed (milliseconds); 0 while unchanged. */
    var lastModifiedTime: Long = 0L
        private set

    /** Set by [closeDocument]. */
    var isClosed: Boolean = false
        private set

    override fun getCurrentEditMode(): IEditMode = editMode

    override fun getFileContent(): IFileContent = this

    override fun updateLastModifiedTime() {
        lastModifiedTime = System.currentTimeMillis()
    }

    /**
     * Writes the game data to [target], or to the document's file when [target] is null; the
     * written file becomes the document's file.
     *
     * @return false when there is no file to write to or writing failed
     */
    fun saveDocument(target: File?): Boolean {
        // A named target takes precedence over the current file. With neither, nothing is written.
        val destination = target ?: file ?: return false
        // The file changes only after a successful write, so a failed save-as keeps the previous
        // file.
        if (!UUSerialize.serializeToFile(destination, gameData)) return false
        file = destination
        return true
    }

    /** Takes the document out of the project ([isClosed]); the caller then refreshes the project. */
    fun closeDocument() {
        // The document leaves the project before it is flagged closed.
        completePack.currentProject.remove(this)
        isClosed = true
    }

    fun verify(isUnityVersion: Boolean, verifyState: VerifyState) {
        gameData.verify(isUnityVersion, verifyState)
    }

    override fun toString(): String = gameData.name
}
