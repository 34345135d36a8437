/*
 * Forwards each key event it receives to ExtensionInterpolationDialog.handleKeyEvent, together
 * with the dialog captured at construction.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.ui.event.CKeyEvent
import com.telvifen.ui.window.CDialog

private class ExtensionInterpolationKeyForwarder(
    private val dialog: CDialog
) : (CKeyEvent) -> Unit {

    override fun invoke(event: CKeyEvent) {
        ExtensionInterpolationDialog.handleKeyEvent(dialog, event)
    }
}
