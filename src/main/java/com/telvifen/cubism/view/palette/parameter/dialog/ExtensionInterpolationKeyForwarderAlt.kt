/*
 * Same forwarding as ExtensionInterpolationKeyForwarder: each invocation passes the stored dialog
 * and the event to ExtensionInterpolationDialog.handleKeyEvent.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.ui.event.CKeyEvent
import com.telvifen.ui.window.CDialog

private class ExtensionInterpolationKeyForwarderAlt(private val dialog: CDialog) : (CKeyEvent) -> Unit {

    override fun invoke(event: CKeyEvent) {
        ExtensionInterpolationDialog.handleKeyEvent(dialog, event)
    }
}
