/*
 * Listener object for plain AWT action events that ignores every event it receives.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import java.awt.event.ActionEvent

internal object OnActionEvent : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) {
        // Intentionally does nothing.
    }
}
