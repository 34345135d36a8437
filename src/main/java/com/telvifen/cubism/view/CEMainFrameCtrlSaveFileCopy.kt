/*
 * Callback-style adapter that, like the plain save adapter, calls TimelineState's saveFile with
 * the stored file and the caller's callback.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.util.async.ActionCallback
import java.io.File

internal class CEMainFrameCtrlSaveFileCopy(private val file: File) : (ActionCallback) -> Unit {
    fun saveFileCopy(callback: ActionCallback): Unit = TimelineState.getInstance().saveFile(file, callback)

    override fun invoke(callback: ActionCallback) = saveFileCopy(callback)
}
