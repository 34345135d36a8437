/*
 * Same shape as the confirm variant, but the task it runs is ApplyGlueAction. The callback is made
 * cancelable before the task starts.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.util.async.ActionCallback

class ConfigureDialogAction(private val appCtrl: CEAppCtrl) : (ActionCallback) -> Unit {
    fun configureDialog(actionCallback : ActionCallback) {
        actionCallback.setCancelable(true)
        actionCallback.runTask(1, Messages.instance.translate("CUB3-1656"), false, ApplyGlueAction(appCtrl))
    }

    override fun invoke(actionCallback: ActionCallback) = configureDialog(actionCallback)
}
