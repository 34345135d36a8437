/*
 * Action callback that logs, runs a full verification of the scene document inside a profiler
 * section, then refreshes the inspector tree.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.Profiler
import com.telvifen.util.log.AppLogger
import com.telvifen.util.verify.VerifyState

private class VerifySceneDocumentHandler(
        private val tree: TreeSelector,
        private val document: CSceneDocument) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        AppLogger.info("verify")

        Profiler.begin("verify model document")
        // Any Throwable from verification is printed and swallowed, so the profiler end call and
        // the tree update still run.
        try {
            // A new enabled state is built on each click.
            val state = VerifyState()
            state.enabled = true
            document.verify(true, state)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        Profiler.end("verify model document", 1L)
        tree.update()
    }
}
