/*
 * Reads the main frame controller and the current view context, casting the context to a modeling
 * view. It then reports every command as unhandled without acting on either.
 */
package com.telvifen.cubism.appCtrlImpl.commands

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.context.CEViewContext_ModelingView

/**
 * 現在のビューコンテキストを参照するのみで、常に false を返す。
 */
object ViewContextCommand {
    fun execute(ctrl: CEAppCtrl, commandId: String, args: Map<Any, Any>): Boolean {
        ctrl.mainFrameCtrl
        val ctx = ctrl.completePack.currentViewContext
        val modelingView = ctx as? CEViewContext_ModelingView
        return false
    }
}
