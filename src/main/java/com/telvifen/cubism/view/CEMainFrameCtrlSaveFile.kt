/*
 * Callback-style adapter that asks the shared TimelineState instance to save to the file fixed at
 * construction, forwarding the caller's callback unchanged.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.util.async.ActionCallback
import java.io.File

internal class CEMainFrameCtrlSaveFile(private val file: File) : (ActionCallback) -> Unit {
    fun saveFile(callback: ActionCallback): Unit = TimelineState.getInstance().saveFile(file, callback)

    override fun invoke(callback: ActionCallback) = saveFile(callback)
}
