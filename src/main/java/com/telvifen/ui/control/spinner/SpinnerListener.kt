/*
 * A single-method interface, so a lambda can receive each ValueChangeEvent.
 */
package com.telvifen.ui.control.spinner

import java.util.EventListener

/**
 * 値の変わったことを受け取るリスナー (of a [DragValueField]).
 */
fun interface SpinnerListener : EventListener {
    fun valueChanged(event: ValueChangeEvent)
}
