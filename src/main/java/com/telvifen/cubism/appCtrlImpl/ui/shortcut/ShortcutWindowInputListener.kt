package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import java.awt.event.InputMethodEvent
import java.awt.event.InputMethodListener

// Tracks the input method's composition state of the search field.
internal class ShortcutWindowInputListener(private val window: ShortcutWindow) : InputMethodListener {
    /**
     * A null event is treated the same as an event with no composed text.
     */
    override fun inputMethodTextChanged(event: InputMethodEvent?) {
        val composedText = event?.text
        if (composedText == null) {
            // No composed text: clear both flags, or raise the suppress flag
            // when the field holds a single character.
            if (window.isFieldSyncing) {
                window.suppressFieldSync = false
                window.setFieldSyncing(false)
            } else if (window.getSearchField().getText().length == 1) {
                // A field holding exactly one character means this may be the first keystroke, so
                // sync stays suppressed; longer text leaves the flag as it was.
                window.suppressFieldSync = true
            }
        } else {
            // Composition in progress; the whole run being committed also
            // marks the field as syncing.
            window.suppressFieldSync = true
            // The committed count equals the iterator's end index only when every character of the
            // composed run has been committed.
            if (event!!.getCommittedCharacterCount() == composedText.endIndex) {
                // Raised here and lowered on the next event that carries no composed text.
                window.setFieldSyncing(true)
            }
        }
    }

    override fun caretPositionChanged(event: InputMethodEvent?) {}
}
