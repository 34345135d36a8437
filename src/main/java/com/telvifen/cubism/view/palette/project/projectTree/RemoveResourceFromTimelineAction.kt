/*
 * Handles an action event by passing the pack, the content and the wrapped resource's data to
 * AnimationResourceActions.instance.removeResourceFromTimeline; the event itself is never read.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.event.ActionEventWrapper

internal class RemoveResourceFromTimelineAction(
    private val pack: CECompletePack,
    private val content: CAnimationFileContent,
    private val resource: PJWrapper_AnimationResource
) {
    fun handleEvent(event: ActionEventWrapper) {
        AnimationResourceActions.instance.removeResourceFromTimeline(pack, content, resource.resourceData)
    }
}
