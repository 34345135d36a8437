package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.doc.model.deformer.ACDeformerForm
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup

/** Helpers of the actions that edit forms. */
object FormActionSupport {
    /** Shows a form being edited in the model before the edit is recorded. */
    object Applier {
        fun apply(context: ActionContext, form: ACDeformerForm, formIsOnCanvas: Boolean) {
            // Contexts that cannot look up forms are ignored; the one form goes through the same
            // applier as a list of one.
            val lookup = context as? ActionFormLookup ?: return
            DeformerFormActions.FormApplier.apply(lookup, listOf(form), formIsOnCanvas)
        }
    }
}
