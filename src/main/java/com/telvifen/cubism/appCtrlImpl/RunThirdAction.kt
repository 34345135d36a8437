package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.action.CompletePackActions

class RunThirdAction(private val appCtrl: CEAppCtrl) : () -> Unit {

    /**
     * Delegates to CompletePackActions using the app's current complete pack.
     */
    fun runThirdAction() { CompletePackActions.runThirdAction(appCtrl.completePack) }

    override fun invoke() = runThirdAction()
}
