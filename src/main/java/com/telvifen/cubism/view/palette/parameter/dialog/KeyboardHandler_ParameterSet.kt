package com.telvifen.cubism.view.palette.parameter.dialog

import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

/**
 * Keeps track of the keys held down while parameters are set from the keyboard. It listens to
 * every key event of the application from its first use; [reset] forgets the held keys, so that a
 * key whose release went to another window (a modal viewer, say) is not taken as still held.
 */
object KeyboardHandler_ParameterSet {
    val instance get() = this

    private val heldKeys = HashSet<Int>()

    init {
        // Registered once, on the first access to the object; it only observes keys.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
            when (e.id) {
                KeyEvent.KEY_PRESSED -> heldKeys.add(e.keyCode)
                KeyEvent.KEY_RELEASED -> heldKeys.remove(e.keyCode)
            }
            // Returning false lets each event go on to its normal target, so no key is consumed.
            false
        }
    }

    fun reset() {
        heldKeys.clear()
    }
}
