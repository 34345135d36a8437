/*
 * Reveals the animation file in the system file manager when the action fires.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.ResourceUtils

internal class ShowInFolderAction(private val content: PJWrapper_CAnimationFileContent)
    : (ActionEventWrapper)->Unit
{
    override operator fun invoke(event: ActionEventWrapper) {
        val file = content.animFileContent.file
        // Content without a file makes the action do nothing.
        if (file != null) {
            ResourceUtils.revealInFileManager(file, true)
        }
    }
}
