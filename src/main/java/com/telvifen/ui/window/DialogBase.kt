package com.telvifen.ui.window

import java.awt.Window

/**
 * A [CDialog] owned by an AWT window, with no title when none is given.
 */
open class DialogBase(owner: Window, title: String?, modality: WindowModality = WindowModality.APPLICATION_MODAL) :
    CDialog(owner, title ?: "", modality) {

    /** The window that owns this dialog, when it is a [CWindow]. */
    fun getOwner(): CWindow? = jDialog.owner?.let { CWindow.getCWindow(it) }
}
