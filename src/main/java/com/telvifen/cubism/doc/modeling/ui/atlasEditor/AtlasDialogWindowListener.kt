/*
 * Hooks the atlas dialog's window events: a close request goes to the dialog's onClosing, and
 * after the window has closed the process-wide tooltip initial delay is set from the dialog
 * options.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.ToolTipManager

class AtlasDialogWindowListener internal constructor(
    private val dialog: AtlasDialog,
    private val options: AtlasDialog.DialogOptions
) : WindowAdapter() {

    override fun windowClosing(e: WindowEvent?) {
        dialog.onClosing()
    }

    override fun windowClosed(e: WindowEvent?) {
        ToolTipManager.sharedInstance().initialDelay = options.tooltipInitialDelay()
    }
}
