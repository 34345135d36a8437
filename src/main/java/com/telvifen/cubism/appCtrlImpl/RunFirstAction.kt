package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.action.CompletePackActions

class RunFirstAction(private val appCtrl: CEAppCtrl) : () -> Unit {

    /**
     * Delegates to CompletePackActions using the app's current complete pack.
     */
    fun runFirstAction() { CompletePackActions.runFirstAction(appCtrl.completePack) }

    override fun invoke() = runFirstAction()
}
