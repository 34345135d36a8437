package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.action.CompletePackActions

class RunSecondAction(private val appCtrl: CEAppCtrl) : () -> Unit {

    /**
     * Delegates to CompletePackActions using the app's current complete pack.
     */
    fun runSecondAction() { CompletePackActions.runSecondAction(appCtrl.completePack) }

    override fun invoke() = runSecondAction()
}
