package com.telvifen.ui.window

import java.awt.Component
import javax.swing.SwingUtilities

/**
 * A modeless dialog without a title bar, used as a popup (owned by the active window).
 */
open class PopupDialog : CDialog(null as String?) {
    init {
        // This must be set before the dialog is first shown, because AWT refuses to change
        // decoration while the dialog is displayable.
        jDialog.isUndecorated = true
        jDialog.modalityType = java.awt.Dialog.ModalityType.MODELESS
    }

    /** Whether [component] lies in this popup. */
    fun isInside(component: Component?): Boolean =
        component != null && (component === jDialog || SwingUtilities.isDescendingFrom(component, jDialog))
}
