/*
 * Hides the given dialog when Escape is pressed; any other key event has no effect.
 */
package com.telvifen.cubism.appCtrlImpl.ui.dialog

import com.telvifen.ui.event.CKeyCode
import com.telvifen.ui.event.CKeyEvent
import com.telvifen.ui.window.CDialog

class EscapeKeyHideListener(private val dialog: CDialog) : Function1<CKeyEvent, Unit> {
    fun onEvent(event: CKeyEvent) {
        if (event.keyCode == CKeyCode.VK_ESCAPE) {
            this.dialog.hide()
        }
    }

    override fun invoke(event: CKeyEvent) {
        onEvent(event)
    }
}
