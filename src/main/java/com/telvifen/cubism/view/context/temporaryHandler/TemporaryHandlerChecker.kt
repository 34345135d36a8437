package com.telvifen.cubism.view.context.temporaryHandler

import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup

/** Tells whether a temporary handler can be put over the selection. */
object TemporaryHandlerChecker {
    /**
     * Returns the object itself, so calls through instance and direct calls are the same.
     */
    val instance get() = this

    /**
     * A warp handler needs the modeling edit mode of a modeling view (not the form animation view)
     * and a selection that can be edited.
     */
    fun canCreateWarpHandler(context: ActionContext): Boolean {
        // Any context that is not a form lookup gives false.
        val lookup = context as? ActionFormLookup ?: return false
        if (lookup.viewContext is CEViewContext_FormAnimationView) return false
        // A null edit mode means no modeling edit mode is active.
        return lookup.editMode != null && lookup.selectedControllables().isNotEmpty() && lookup.canEdit()
    }
}
