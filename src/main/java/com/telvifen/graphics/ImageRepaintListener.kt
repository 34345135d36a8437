package com.telvifen.graphics

import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.DebugLog

/**
 * Image change listener
 *
 * Logs the image when an event is received
 */
internal class ImageRepaintListener(private val image: CWritableImage) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        // This cast throws ClassCastException if the CWritableImage is not a CImage.
        val currentImage = image as CImage
        DebugLog.logImage(currentImage)
    }
}
