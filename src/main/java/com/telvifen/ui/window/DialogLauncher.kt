package com.telvifen.ui.window

import java.awt.Dialog

/**
 * Opens OK/Cancel dialogs modally at the bounds kept under a key.
 */
object DialogLauncher {
    val instance get() = this

    /** Shows [dialog] modally and returns when it has closed. */
    fun showDialogWith(dialog: OkCancelDialog, key: BoundsKeyManager.BoundsKey) {
        // The modality is set before the dialog is shown, so showing it blocks until it closes.
        dialog.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
        WindowShowHelper.showAtBounds(dialog, key)
    }
}
