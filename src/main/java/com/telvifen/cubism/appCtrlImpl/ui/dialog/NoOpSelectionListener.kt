/*
 * A list selection listener that does nothing on any selection change.
 */
package com.telvifen.cubism.appCtrlImpl.ui.dialog

import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener

class NoOpSelectionListener : ListSelectionListener {
    override fun valueChanged(e: ListSelectionEvent?) {}
}
