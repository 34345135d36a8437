/*
 * Stateless singleton that, on any action event, fetches the tool pane from AppContext at that
 * moment and has AnimationController show it.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.appCtrlImpl.AnimationController
import com.telvifen.ui.event.ActionEventWrapper

internal object CEMainFrameCtrlShowToolPane : (ActionEventWrapper) -> Unit {
    fun onShowToolPane(event: ActionEventWrapper): Unit = AnimationController.showPane(AppContext.Panes.getToolPane())

    override fun invoke(event: ActionEventWrapper) = onShowToolPane(event)
}
