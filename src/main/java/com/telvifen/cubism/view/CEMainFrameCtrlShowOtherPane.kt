/*
 * Stateless singleton that, on any action event, looks up the other pane from AppContext at that
 * moment and asks AnimationController to show it.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.appCtrlImpl.AnimationController
import com.telvifen.ui.event.ActionEventWrapper

internal object CEMainFrameCtrlShowOtherPane : (ActionEventWrapper) -> Unit {
    fun onShowOtherPane(event: ActionEventWrapper): Unit = AnimationController.showPane(AppContext.Panes.Others.getOtherPane())

    override fun invoke(event: ActionEventWrapper) = onShowOtherPane(event)
}
