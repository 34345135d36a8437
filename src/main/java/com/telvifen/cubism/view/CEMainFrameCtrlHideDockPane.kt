/*
 * Turns an action event into a request that hides the dock pane for the controller's application
 * controller; the event is not read.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.appCtrlImpl.AnimationController
import com.telvifen.ui.event.ActionEventWrapper

internal class CEMainFrameCtrlHideDockPane(private val ctrl: CEMainFrameCtrl) : (ActionEventWrapper) -> Unit {
    fun hideDockPane(event: ActionEventWrapper): Unit = AnimationController.setDockPaneVisible(ctrl.appCtrl, false)

    override fun invoke(event: ActionEventWrapper) = hideDockPane(event)
}
