package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.action.ContextActions

/**
 * Runs the shared ContextActions instance's horizontal reflection on the controller's completePack.
 */
internal class ReflectHorizontallyAction(
    private val ctrl: CEAppCtrl,
) : () -> Unit {
    /**
     * Reads ctrl.completePack on each call, so it acts on the pack current then.
     */
    override fun invoke() {
        ContextActions.instance.reflectHorizontally(ctrl.completePack)
    }
}
