package com.telvifen.undo

import jp.lanlanex.ui.event.UiEvent

/** [isUsableOrActive] of this event, as an extension. */
fun UiEvent.isUsableOrActive(): Boolean = isUsableOrActive(this)
