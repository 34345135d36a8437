/*
 * Forwards any action event to the main frame controller as the menu action id from ActionIds,
 * dropping the event itself.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

internal class CEMainFrameCtrlMenuAction(private val ctrl: CEMainFrameCtrl) : (ActionEventWrapper) -> Unit {
    fun onMenuAction(event: ActionEventWrapper) = ctrl.actionPerformed(ActionIds.getMenuActionId())

    override fun invoke(event: ActionEventWrapper) = onMenuAction(event)
}
