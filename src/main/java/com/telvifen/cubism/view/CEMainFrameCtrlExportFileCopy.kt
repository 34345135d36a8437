/*
 * Callback-style adapter that asks the shared TimelineState instance to export a copy to the file
 * fixed at construction, passing the callback straight through.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.util.async.ActionCallback
import java.io.File

internal class CEMainFrameCtrlExportFileCopy(private val file: File) : (ActionCallback) -> Unit {
    fun exportFileCopy(callback: ActionCallback): Unit = TimelineState.getInstance().exportFileCopy(file, callback)

    override fun invoke(callback: ActionCallback) = exportFileCopy(callback)
}
