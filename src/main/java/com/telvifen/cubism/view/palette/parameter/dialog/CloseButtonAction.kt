/*
 * Handles a click on the dialog's button by opening the parameter ID spec dialog, owned by this
 * dialog's window; the mouse event itself is not used.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.cubism.view.dialog.ParameterIdSpecDialog
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.ui.window.OkCancelDialog

internal class CloseButtonAction(
    private val dialog: OkCancelDialog,
) : Function1<WidgetMouseEvent, Unit> {
    override fun invoke(e: WidgetMouseEvent) {
        onCloseClick(e)
    }

    fun onCloseClick(ev: WidgetMouseEvent) {
        ParameterIdSpecDialog.showParameterIdSpec(dialog.jWindow)
    }
}
