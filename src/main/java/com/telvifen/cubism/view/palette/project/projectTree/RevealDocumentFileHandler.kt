/*
 * Menu action that logs the modeling document's file and, when one is set, reveals it in the file
 * manager.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger

internal class RevealDocumentFileHandler(
        val document: PJWrapper_CModelingDocument
) : (ActionEventWrapper) -> Unit {
    override fun invoke(e: ActionEventWrapper) {
        val file = document.doc.file
        AppLogger.info("item.file : ${file}")
        // With no file, only the first log line runs and nothing is revealed.
        document.doc.file?.let {
            ResourceUtils.revealInFileManager(it, true)
            AppLogger.info("it : ${it}")
        }
    }
}
