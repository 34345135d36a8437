package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.window.AppDialog

/**
 * Entry point of the face slider dialog, which [AutoFaceDialogManager] keeps.
 */
object AutoFaceDialog {
    val instance get() = this

    /**
     * Opens the slider dialog for [partMap]; [primary] picks the alternate nose labels of the
     * primary side.
     */
    fun open(
        parentDialog: AppDialog?,
        pack: CECompletePack,
        model: CModel,
        partMap: Map<FacePart2, FaceContext>,
        primary: Boolean
    ) = AutoFaceDialogManager.open(parentDialog, pack, model, partMap, primary)
}
