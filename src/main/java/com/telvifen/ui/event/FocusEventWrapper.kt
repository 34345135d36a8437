package com.telvifen.ui.event

import java.awt.event.FocusEvent

/**
 * Plain holder exposing the wrapped FocusEvent.
 */
class FocusEventWrapper(val event: FocusEvent) {

    /** The wrapped event ([event]). */
    val awtEvent: FocusEvent
        get() = event
}
