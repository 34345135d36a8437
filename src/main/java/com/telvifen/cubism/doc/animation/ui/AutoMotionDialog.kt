package com.telvifen.cubism.doc.animation.ui

import java.awt.Window

/**
 * The window of automatic motion generation, at most one open at a time. It is closed when the
 * edit mode changes.
 */
object AutoMotionDialog {
    val instance get() = this

    private var window: Window? = null

    /** Shows [dialog] as the automatic motion window, closing the one open before. */
    fun show(dialog: Window) {
        if (window !== dialog) closeDialog()
        window = dialog
        dialog.isVisible = true
    }

    val isOpen: Boolean
        get() = window?.isVisible == true

    fun closeDialog() {
        window?.dispose()
        window = null
    }
}
