/*
 * After every key release in the table, asks the dialog to recheck whether OK may be enabled, so
 * the button follows typed edits.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.ui.window.OkCancelDialog
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

internal class DialogKeyAdapter(
    private val dialog: OkCancelDialog,
) : KeyAdapter() {
    override fun keyReleased(e: KeyEvent?) {
        super.keyReleased(e)

        // 非活性にすべきか判定
        dialog.updateOkEnabled()
    }
}
