/*
 * Saves the singleton timeline state to the fixed target file, handing the caller's callback to
 * saveToFile.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.util.async.ActionCallback
import java.io.File

internal class TimelineStateFileSaver(private val save2file: File) : (ActionCallback) -> Unit {
    override operator fun invoke(callback: ActionCallback) {
        TimelineState.getInstance().saveToFile(save2file, callback)
    }
}
