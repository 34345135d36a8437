package com.telvifen.cubism.doc.animation.formAnimation

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.util.UUOption

/**
 * How form animation takes part in the modeling view: whether a view shows a model with its form
 * animation, and bringing the model to the pose of its track at the current frame.
 */
object FormAnimationHelper {
    /** Whether [ce] is a form animation view, whose model follows its track. */
    fun isActive(ce: CEViewContext?): Boolean = ce is CEViewContext_FormAnimationView

    /** Whether the forms of [model]'s track are applied when [ce] draws it. */
    fun isApplied(ce: CEViewContext?, model: CModel): Boolean {
        if (!isActive(ce)) return false
        val track = model.formAnimationHandler.linkedModelTrack ?: return false
        // A track without a form edit effect counts as applied.
        return track.formEditEffect?.isApplyEditResult ?: true
    }

    /** Puts [model] in the pose of its track at the current frame (the track's parameter values). */
    fun applyAnimation(model: CModel) {
        val handler = model.formAnimationHandler
        val track = handler.linkedModelTrack ?: return
        // Every parameter value of the track at the current frame overwrites the model's value,
        // converted to Float.
        for ((id, value) in track.calcParameterValues(handler.getCurrentFramePos())) {
            model.parameterSet.setValue(id, value.toFloat())
        }
        // Marked updated once, after all the values are set, not once per value.
        model.parameterSet.setUpdated()
    }

    /** Forms may be blended only when the edits go to the track (local form animation). */
    fun canBlend(lookup: ActionFormLookup): Boolean = lookup.model.formAnimationHandler.isLocalFormAnimation()

    /** Tells the user that the forms cannot be edited here (the edits would go to the model). */
    fun showNotEditableWarning(context: ActionContext) {
        UUOption.showInformationOnFrame(Messages.identity("Form animation: the forms of this track are not editable here."))
        context.setHandled(true)
    }

    /** Shows the visibility just set on the parts in the form animation views. */
    fun applyVisibility(pack: CECompletePack) = refreshFormAnimationViews(pack)

    /** Shows the locks just set on the parts in the form animation views. */
    fun applyLock(pack: CECompletePack) = refreshFormAnimationViews(pack)

    internal fun refreshFormAnimationViews(pack: CECompletePack) {
        // Only form animation views are touched. A view whose model has no linked track is still
        // repainted.
        for (view in pack.allViewContext.filterIsInstance<CEViewContext_FormAnimationView>()) {
            view.model.formAnimationHandler.linkedModelTrack?.setDirty()
            view.repaintCanvas()
        }
    }
}
