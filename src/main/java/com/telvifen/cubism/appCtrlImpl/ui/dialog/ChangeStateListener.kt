/*
 * Flips the state of the button inside a search-type toggle, then asks the search-and-replace
 * dialog to refresh its search.
 */
package com.telvifen.cubism.appCtrlImpl.ui.dialog

import com.telvifen.ui.event.ActionEventWrapper

class ChangeStateListener(private val toggle: SearchAndReplaceDialog.TypeToggleButton, private val dialog: SearchAndReplaceDialog) : Function1<ActionEventWrapper, Unit> {
    fun onEvent(event: ActionEventWrapper) {
        // The state changes first so that the refresh that follows searches with the new toggle
        // state.
        this.toggle.getButton().changeState()
        SearchAndReplaceDialog.refreshSearch(this.dialog)
    }

    override fun invoke(event: ActionEventWrapper) {
        onEvent(event)
    }
}
