/*
 * Action callback that saves the animation content, then has its pack update the project and
 * repaint the canvas, and last refreshes the inspector tree.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

private class SaveAndRefreshHandler(
        private val content: CAnimationFileContent,
        private val tree: TreeSelector) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        content.save()
        content.completePack.updateProject()
        content.completePack.repaintCanvas()
        tree.update()
    }
}
