/*
 * Callback-style adapter that has AppCtrlActions load the file given at construction for the
 * controller's application controller, forwarding the caller's callback.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.appCtrlImpl.AppCtrlActions
import com.telvifen.util.async.ActionCallback
import java.io.File

internal class CEMainFrameCtrlLoadFile(private val ctrl: CEMainFrameCtrl, private val file: File) : (ActionCallback) -> Unit {
    fun loadFile(callback: ActionCallback): Unit = AppCtrlActions.loadFile(ctrl.appCtrl, file, callback)

    override fun invoke(callback: ActionCallback) = loadFile(callback)
}
