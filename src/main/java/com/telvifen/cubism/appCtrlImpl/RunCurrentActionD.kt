package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.action.ContextActions

/**
 * Forwards to the shared ContextActions instance's action D using the controller's completePack.
 */
internal class RunCurrentActionD(
    private val ctrl: CEAppCtrl,
) : () -> Unit {
    override fun invoke() {
        ContextActions.instance.runActionD(ctrl.completePack)
    }
}
