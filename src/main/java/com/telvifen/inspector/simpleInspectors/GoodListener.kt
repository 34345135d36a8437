/*
 * Action-event listener that prints a fixed message to standard output on every event; the
 * companion holds one shared instance.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.ui.event.ActionEventWrapper

internal class GoodListener : (ActionEventWrapper)->Unit{
    override fun invoke(event:ActionEventWrapper) {onEvent(event)}

    fun onEvent(event: ActionEventWrapper) {
        println("good!!")
    }

    companion object {
        val INSTANCE = GoodListener()
    }
}
