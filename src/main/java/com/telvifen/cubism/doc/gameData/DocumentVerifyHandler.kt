/*
 * Action callback that runs a full verify pass over the game data document, timed by the profiler,
 * and then refreshes the inspector tree.
 */
package com.telvifen.cubism.doc.gameData

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.Profiler
import com.telvifen.util.log.AppLogger
import com.telvifen.util.verify.VerifyState

class DocumentVerifyHandler(
    private val inspectorTree: TreeSelector,
    private val document: CGameDataDocument
) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        AppLogger.info("verify")

        Profiler.start("verify model document")

        // Any Throwable from verification is printed and swallowed, so the profiler timer is
        // always stopped and the tree still refreshes.
        try {
            val verifyState = VerifyState()

            verifyState.enabled = true
            document.verify(true, verifyState)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        Profiler.stop("verify model document", 1)

        inspectorTree.update()
    }

}
