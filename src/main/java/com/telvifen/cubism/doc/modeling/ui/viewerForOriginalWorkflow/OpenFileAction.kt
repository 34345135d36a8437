/*
 * Callable object that opens the given file in the shared drop-frame window.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import java.io.File

object OpenFileAction : (File) -> Unit {
    override fun invoke(file: File) {
        OWViewerDropFrame.win.openFile(file)
    }
}
