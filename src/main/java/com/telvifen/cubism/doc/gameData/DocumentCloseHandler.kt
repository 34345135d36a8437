/*
 * Action callback that closes the game data document, then updates the project and repaints the
 * canvas of its completePack, and finally refreshes the inspector tree.
 */
package com.telvifen.cubism.doc.gameData

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

class DocumentCloseHandler(
    private val document: CGameDataDocument,
    private val inspectorTree: TreeSelector
) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        document.closeDocument()
        document.completePack.apply {
            updateProject()
            repaintCanvas()
        }
        inspectorTree.update()
    }

}
