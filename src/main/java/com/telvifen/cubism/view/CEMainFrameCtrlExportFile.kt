/*
 * Callback-style adapter that asks the shared TimelineState instance to export the file fixed at
 * construction, passing the caller's callback through unchanged.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.util.async.ActionCallback
import java.io.File

internal class CEMainFrameCtrlExportFile(private val file: File) : (ActionCallback) -> Unit {
    fun exportFile(callback: ActionCallback): Unit = TimelineState.getInstance().exportFile(file, callback)

    override fun invoke(callback: ActionCallback) = exportFile(callback)
}
