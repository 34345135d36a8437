package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.view.context.actionManager.ActionFormLookup

/** Helpers of the actions in the form animation view. */
object FormAnimationSupport {
    /**
     * Makes sure the selected objects have a keyframe at the current frame, so the edit that
     * follows changes that keyframe.
     */
    fun prepare(context: ActionFormLookup) {
        // Keyframes for all the selected controllables are requested together in one call, by
        // guid.
        context.model.formAnimationHandler.createKeyFrames(context.selectedControllables().map { it.guid })
    }
}
