/*
 * Turns any action event into the controller's menu action; the event's contents are never read.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

class ActionPerformedHandler(private val ctrl: CEMainFrameCtrl) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {


        ctrl.actionPerformed(ActionIds.menuAction())


    }
}
