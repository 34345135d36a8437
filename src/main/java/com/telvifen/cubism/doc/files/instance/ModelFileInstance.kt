/*
 * Loads a CModelSource from a file, sets it up and verifies it, and closes only when no editor or
 * listener still holds it. Closing disposes the model source, unregisters from
 * FileInstanceRegistry, requests garbage collection and emits developer or local debug dumps.
 */
package com.telvifen.cubism.doc.files.instance

import app.text.Messages
import com.telvifen.cubism.doc.files.FileInstanceRegistry
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.graphics.CImageResource
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.util.DebugUtil
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import java.io.File

@NotSerializableClass
class ModelFileInstance : FileInstance<CModelSource> {
    var modelSource: CModelSource? = null
        private set

    /**
     * Leaves file and modelSource null until loadFile or the other constructor sets them.
     */
    constructor()

    constructor(file: File, modelDoc: CModelSource) {
        this.file = file
        this.modelSource = modelDoc
    }


    override fun loadFile(file: File) {
        this.file = file

        // Load and setup errors propagate; only verification errors are caught below.
        modelSource = CModelSource.load(file)
        modelSource!!.setup()
        try {
            modelSource!!.verify(true)
        } catch (x: Throwable) {
            // A verification failure is printed and shown in a translated error dialog, but the
            // loaded source is kept.
            x.printStackTrace()
            UUOption
                    .showError(String.format(Messages.translate("CUB3-1255"), x.message))
        }

    }

    override fun close(showError: Boolean): Boolean {
        // Returns false with nothing disposed or unregistered while the instance is in use.
        if (!canClose()) {
            return false
        }

        if (modelSource != null) {
            modelSource!!.dispose()
            modelSource = null
        }

        FileInstanceRegistry.unregister(this)
        // System.gc only requests a collection.
        System.gc()

        if (DebugUtil.isDeveloperMode()) {
            FileInstanceRegistry.dump("instance closed")
        }

        if (DebugUtil.isLocalDebug()) {
            AppLogger.debug("---- KAI LOCAL ----")
            CImageResource.dumpResources()
        }

        return true
    }

    protected fun canClose(): Boolean {
        if (DebugUtil.isDeveloperMode()) {
            FileInstanceRegistry.dump("FileInstanceManager/can close : " + file?.name)
        }

        // The editor is checked before listeners; for example, one registered listener and no
        // editor logs a warning and returns false.
        if (editor != null) {
            AppLogger.warn("skip file closing : using in document : " + editor!!)
            return false
        }

        if (allListeners.isNotEmpty()) {
            AppLogger.warn("skip file closing : " + allListeners.joinToString())
            return false
        }

        return true
    }


    override fun toString(): String {
        // Assumes file has been set; canonicalPath can throw an IOException.
        return "CModelFileInstance (Editing : " + isEditing + " , Using : " + allListeners.size + ")  " + file!!.name + " /   " + file!!.canonicalPath + " "
    }

}
