/*
 * Handles an action event by calling AnimationResourceActions.instance.renameResource with the
 * resource, the content and the tree selector; the event itself is never read.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class RenameResourceAction(
    private val resource: PJWrapper_AnimationResource,
    private val content: CAnimationFileContent,
    private val tree: TreeSelector
) {
    fun handleEvent(event: ActionEventWrapper) {
        AnimationResourceActions.instance.renameResource(resource, content, tree)
    }
}
