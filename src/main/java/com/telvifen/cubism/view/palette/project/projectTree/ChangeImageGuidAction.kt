/*
 * Menu action that replaces the wrapped model image's current input image with the image named by
 * the wrapper's guid.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.view.palette.project.projectTree.ProjectTreeActions.changeCurrentImage
import com.telvifen.ui.event.ActionEventWrapper

internal class ChangeImageGuidAction(val wrapper: PJWrapper_ModelImageInputWrapper) : (ActionEventWrapper) -> Unit {
    override fun invoke(e: ActionEventWrapper) {
        // The current guid is read when the action runs, not when it is built.
        changeCurrentImage(
                wrapper.ctrl,
                wrapper.doc,
                wrapper.modelImage,
                wrapper.modelImage.inputFilterEnv.currentImageGuid,
                wrapper.guid
        )
    }
}
