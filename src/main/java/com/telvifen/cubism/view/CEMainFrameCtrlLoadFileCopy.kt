/*
 * Callback-style adapter whose call matches the plain load adapter: AppCtrlActions.loadFile with
 * the controller's application controller, the stored file and the callback.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.appCtrlImpl.AppCtrlActions
import com.telvifen.util.async.ActionCallback
import java.io.File

internal class CEMainFrameCtrlLoadFileCopy(private val ctrl: CEMainFrameCtrl, private val file: File) : (ActionCallback) -> Unit {
    fun loadFileCopy(callback: ActionCallback): Unit = AppCtrlActions.loadFile(ctrl.appCtrl, file, callback)

    override fun invoke(callback: ActionCallback) = loadFileCopy(callback)
}
