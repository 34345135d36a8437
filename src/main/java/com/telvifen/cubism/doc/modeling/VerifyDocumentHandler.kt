/*
 * Action handler that logs the request and runs a profiled verification of the model document with
 * a freshly enabled VerifyState. It then refreshes the tree selector.
 */
package com.telvifen.cubism.doc.modeling

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.Profiler
import com.telvifen.util.log.AppLogger
import com.telvifen.util.verify.VerifyState

/**
 * Verifies the model document, then updates the tree selector.
 */
internal class VerifyDocumentHandler(
    private val callback: TreeSelector,
    private val document: CModelingDocument
) : (ActionEventWrapper) -> Unit {

    override fun invoke(p1: ActionEventWrapper) {

        AppLogger.info("verify")

        Profiler.begin("verify model document")
        // Every Throwable is caught and printed here, so a failing verification still reaches
        // Profiler.end and the tree update below.
        try {
            val state = VerifyState()
            state.enabled = true

            document.verify(
                true,
                state
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        Profiler.end("verify model document", 1L)

        // This refresh runs whether verification succeeded or threw.
        callback.update()
    }

}
