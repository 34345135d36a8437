/*
 * Forwards an action event to ProjectTreeActions.deleteSelectedEntries with a single resource
 * wrapper, not a group wrapper, plus the captured pack, content and tree.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class SelectedEntriesAction(
    private val resource: PJWrapper_AnimationResource,
    private val pack: CECompletePack,
    private val content: CAnimationFileContent,
    private val tree: TreeSelector
) : (ActionEventWrapper) -> Unit {
    /**
     * The event is unused; the call depends only on these fields.
     */
    override operator fun invoke(event: ActionEventWrapper) {
        ProjectTreeActions.deleteSelectedEntries(resource, pack, content, tree)
    }
}
