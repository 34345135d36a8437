/*
 * Opens one resource when an action fires, by delegating to ProjectTreeActions.openResourceFile
 * with the captured pack and content.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.event.ActionEventWrapper

internal class OpenResourceAction(
    private val pack: CECompletePack,
    private val content: CAnimationFileContent,
    private val resource: PJWrapper_AnimationResource) : (ActionEventWrapper)->Unit
{
    override operator fun invoke(event: ActionEventWrapper) {
        // Only the wrapper's resourceData is passed on, and it is read when the action runs.
        ProjectTreeActions.openResourceFile(pack, content, resource.resourceData)
    }
}
