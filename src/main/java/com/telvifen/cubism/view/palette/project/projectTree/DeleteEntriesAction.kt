/*
 * Wraps ProjectTreeActions.deleteSelectedEntries as an event handler, forwarding the group
 * wrapper, pack, content and tree selector fixed at construction.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class DeleteEntriesAction(private val group: PJWrapper_AnimationResourceGroup,
                                   private val pack: CECompletePack,
                                   private val content: CAnimationFileContent,
                                   private val tree: TreeSelector
) : (ActionEventWrapper)->Unit
{
    // The event is ignored, so each call reuses the same captured arguments.
    override operator fun invoke(event: ActionEventWrapper) {
        ProjectTreeActions.deleteSelectedEntries(group, pack, content, tree)
    }
}
