/*
 * Gates opening for the current model and records which models have passed. canOpen fails when
 * there is no current model, when any parameter source repeats, or when the model's GUID is
 * already in usedModelGuids; otherwise the GUID is stored. A model not targeting
 * CUBISM_LATEST_NO_SDK also needs a Yes answer, and cancelling removes its GUID again. After
 * success, showVersionWarning shows a one-time hint for such models.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import app.text.Messages
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CArrayList
import com.telvifen.type.CModelGuid
import com.telvifen.util.UUOption

object ExtensionInterpolationValidator {

    /**
     * Shared across calls; a GUID stays here after success and is removed only when the
     * confirmation is cancelled.
     */
    private val usedModelGuids = CArrayList<CModelGuid>()

    fun canOpen(pack: CECompletePack): Boolean {
        // Throws when no edit mode is set or when it is another type.
        val editMode = pack.currentEditMode!! as CModelingEditMode_Main

        val model = editMode.currentModel ?: return false
        if (!tryRegisterModel(model)) {
            return false
        }

        if (model.source.targetVersion != CETargetVersion.Type.CUBISM_LATEST_NO_SDK &&
            !UUOption.instance.confirmYesCancelDialog(
                Messages.instance.translate("CUB3-3391")
            )
        ) {
            this.usedModelGuids.remove(model.source.guid)
            return false
        }

        showVersionWarning(editMode)
        return true
    }

    private fun showVersionWarning(editMode: CModelingEditMode_Main) {
        val model = editMode.currentModel ?: return
        if (model.source.targetVersion != CETargetVersion.Type.CUBISM_LATEST_NO_SDK) {
            UUOption.instance.showHintOnce(
                Messages.instance.translate("CUB3-4316") +
                        Messages.instance.translate("CUB3-4317") +
                        Messages.instance.translate("CUB3-4318"),
                Messages.instance.translate("CUB3-4319"),
                "com.telvifen.cubism.view.palette.parameter.dialog.onFirstActivated",
                true
            )
        }
    }

    private fun tryRegisterModel(model: CModel): Boolean {
        for (parameterSource in model.source.parameterSourceSet) {
            // This runs before the GUID check, so a model with a repeating parameter is never
            // recorded.
            if (parameterSource.isRepeat) return false
        }

        val guid = model.source.guid
        if (this.usedModelGuids.contains(guid)) return false

        this.usedModelGuids.add(guid)
        return true
    }
}
