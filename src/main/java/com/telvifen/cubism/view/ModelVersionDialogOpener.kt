/*
 * Shows the model version dialog for the given model source at its target version, then, once that
 * call returns, passes the current view context to viewContextChanged.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.appCtrlImpl.ui.dialog.ModelVersionDialog
import com.telvifen.cubism.doc.model.CModelSource

internal class ModelVersionDialogOpener(private val pCEMainFrameCtrl: CEMainFrameCtrl, private val modelSource: CModelSource) : () -> Unit {
    override operator fun invoke() {
        ModelVersionDialog.show(pCEMainFrameCtrl.appCtrl, modelSource, modelSource.targetVersion)
        pCEMainFrameCtrl.viewContextChanged(pCEMainFrameCtrl.completePack.currentViewContext)
    }
}
