package com.telvifen.cubism.doc.webSocket.api.fileExport

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.webSocket.api.event.EventSubscriptions

/**
 * The file of the current document as the external apps know it: when it changes (another
 * document, a save under a new name), the subscribers of "CurrentFileChanged" are told.
 */
object FileExportStatus {
    /**
     * This starts as null, so an update while no document is open sends nothing.
     */
    private var lastPath: String? = null

    /** Looks at the current document again (called when the edit mode changes). */
    fun update() {
        val path: String? = CEAppCtrl.getInstance().currentDoc?.fileContent?.file?.absolutePath
        // Only a change is broadcast. A null path (no document, or a document with no file) counts
        // as a value, so closing the last file sends "Path": null.
        if (path == lastPath) return
        lastPath = path
        EventSubscriptions.broadcast("CurrentFileChanged", linkedMapOf<String, Any?>("Path" to path))
    }
}
