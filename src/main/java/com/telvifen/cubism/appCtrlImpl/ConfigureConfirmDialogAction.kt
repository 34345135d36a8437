/*
 * Action-callback handler that marks the task as cancelable and then runs ApplySkinningAction with
 * a translated progress message.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.util.async.ActionCallback

class ConfigureConfirmDialogAction(private val appCtrl: CEAppCtrl) : (ActionCallback) -> Unit {
    fun configureConfirmDialog(actionCallback : ActionCallback) {
        // This must be set before runTask for the setting to be in place when the task starts.
        actionCallback.setCancelable(true)
        actionCallback.runTask(1, Messages.instance.translate("CUB3-1656"), false, ApplySkinningAction(appCtrl))
    }
    
    override fun invoke(actionCallback: ActionCallback) = configureConfirmDialog(actionCallback)
}
