/*
 * Adapts an action event into a call that creates a rotation deformer through the view controller;
 * the event itself is never read.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.event.ActionEventWrapper

internal class CEMainFrameCtrlCreateRotationDeformer(private val ctrl: CEMainFrameCtrl.CEMainFrameViewCtrl) : (ActionEventWrapper) -> Unit {
    fun onCreateRotationDeformer(event: ActionEventWrapper) = ctrl.createRotationDeformer()

    override fun invoke(event: ActionEventWrapper) = onCreateRotationDeformer(event)
}
