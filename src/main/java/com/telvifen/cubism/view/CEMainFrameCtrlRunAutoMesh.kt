/*
 * Turns an action event into an auto-mesh command on the application controller for whatever
 * document is current at click time.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.event.ActionEventWrapper

internal class CEMainFrameCtrlRunAutoMesh(private val ctrl: CEMainFrameCtrl) : (ActionEventWrapper) -> Unit {
    fun runAutoMesh(event: ActionEventWrapper): Unit = ctrl.appCtrl.command_autoMesh(ctrl.completePack.getCurrentDoc())

    override fun invoke(event: ActionEventWrapper) = runAutoMesh(event)
}
