/*
 * On every mouse click in the table, rechecks whether OK should be enabled, then passes the event
 * on to the default handler.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.ui.window.OkCancelDialog
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

internal class DialogMouseClickAdapter(
    private val dialog: OkCancelDialog,
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent?) {
        // 非活性にすべきか判定
        dialog.updateOkEnabled()
        super.mouseClicked(e)
    }
}
