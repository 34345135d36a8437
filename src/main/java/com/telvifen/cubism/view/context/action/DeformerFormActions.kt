package com.telvifen.cubism.view.context.action

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.ACDeformerForm
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.type.CDeformerGuid

/** Applying deformer forms to the model. */
object DeformerFormActions {
    /** Puts forms into the deformers' current keyforms as they are, without undo (a preview). */
    object FormApplier {
        /**
         * Copies each of [forms] into the current keyform of its deformer in the model of
         * [lookup]; with [formIsOnCanvas] a form under another deformer is first turned into that
         * deformer's local space.
         */
        fun apply(lookup: ActionFormLookup, forms: List<ACDeformerForm>, formIsOnCanvas: Boolean) {
            val model = lookup.model
            for (form in forms) {
                // A form whose object is missing or is not a deformer is skipped; the remaining
                // forms are still applied.
                val deformer = model.getObject(form.source.guid) as? ACDeformer ?: continue
                // Deformers whose target is the root take the form unconverted. A target that
                // cannot be found, or a conversion that does not give a deformer form, skips this
                // form.
                val resolved = if (formIsOnCanvas && deformer.source.targetDeformerGuid != CDeformerGuid.root()) {
                    val target = model.getDeformer(deformer.source.targetDeformerGuid) ?: continue
                    form.transformCanvasToTargetDeformerLocal(target) as? ACDeformerForm ?: continue
                } else form
                val current = deformer.currentKeyform ?: continue
                // The keyform's guid is saved and restored around reinit, so the copied form does
                // not replace the keyform's identity.
                val guid = current.guid
                current.reinit(resolved, CopyParam.backupParam)
                current.guid = guid
                if (deformer is CWarpDeformer) deformer.source.setUpdatedFlag()
            }
            // Marked once after the loop, even when every form was skipped.
            lookup.model.parameterSet.setUpdated()
            lookup.requestRedraw()
        }
    }
}
