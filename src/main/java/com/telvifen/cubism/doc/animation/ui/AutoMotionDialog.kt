package com.telvifen.cubism.doc.animation.ui

import java.awt.Window

/**
 * The window of automatic motion generation, at most one open at a time. It is closed when the
 * edit mode changes.
 */
object AutoMotionDialog {
    private var window: Window? = null

    fun closeDialog() {
        // Does nothing when no window is open. Clearing the field lets a later dialog take its
        // place.
        window?.dispose()
        window = null
    }
}
