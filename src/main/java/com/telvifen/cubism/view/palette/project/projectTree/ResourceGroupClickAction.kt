/*
 * Handles an action event by calling AnimationResourceActions.instance.addGroup with the group,
 * content and tree selector fixed at construction; the event itself is never read, so every click
 * acts on that same group.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class ResourceGroupClickAction(
    private val group: CResourceGroup,
    private val content: CAnimationFileContent,
    private val tree: TreeSelector
) {
    fun handleEvent(event: ActionEventWrapper) {
        AnimationResourceActions.instance.addGroup(group, content, tree)
    }
}
