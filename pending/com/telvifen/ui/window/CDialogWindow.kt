package com.telvifen.ui.window

import javax.swing.JDialog

/**
 * An [OkCancelDialog] with the given title, owned by the main window.
 */
open class CDialogWindow(title: String) : OkCancelDialog(title) {
    fun getJDialog(): JDialog = dialog
}
