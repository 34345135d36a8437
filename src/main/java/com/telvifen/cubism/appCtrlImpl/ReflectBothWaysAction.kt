package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.action.ContextActions

/**
 * Runs the shared ContextActions instance's two-axis reflection on the controller's completePack.
 */
internal class ReflectBothWaysAction(
    private val ctrl: CEAppCtrl,
) : () -> Unit {
    /**
     * Reads ctrl.completePack on each call, so it acts on the pack current then.
     */
    override fun invoke() {
        ContextActions.instance.reflectBothWays(ctrl.completePack)
    }
}
