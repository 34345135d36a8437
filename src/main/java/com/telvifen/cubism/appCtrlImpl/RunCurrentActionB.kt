package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.action.ContextActions

/**
 * Forwards to the shared ContextActions instance's action B using the controller's completePack.
 */
internal class RunCurrentActionB(
    private val ctrl: CEAppCtrl,
) : () -> Unit {
    override fun invoke() {
        ContextActions.instance.runActionB(ctrl.completePack)
    }
}
