/*
 * Adapts an action event into a call that creates a warp deformer through the view controller,
 * ignoring the event's contents.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.event.ActionEventWrapper

internal class CEMainFrameCtrlCreateWarpDeformer(private val ctrl: CEMainFrameCtrl.CEMainFrameViewCtrl) : (ActionEventWrapper) -> Unit {
    fun onCreateWarpDeformer(event: ActionEventWrapper) = ctrl.createWarpDeformer()

    override fun invoke(event: ActionEventWrapper) = onCreateWarpDeformer(event)
}
