package com.telvifen.ui.window

/**
 * An [OkCancelDialog] with the given title, owned by the main window.
 */
open class CDialogWindow(title: String) : OkCancelDialog(title)
