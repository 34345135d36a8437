/*
 * Receives a defaulted integer value and takes no action with it.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.ui.event.DefaultedValue

private object OnIntegerEvent : (DefaultedValue<Int>) -> Unit {
    override fun invoke(p1: DefaultedValue<Int>) = whenOnIntegerEvent(p1)

    private fun whenOnIntegerEvent(p1: DefaultedValue<Int>) {

    }
}
