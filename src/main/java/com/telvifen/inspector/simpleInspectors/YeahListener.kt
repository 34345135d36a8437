/*
 * Action-event listener that prints a fixed message to standard output each time it is invoked;
 * one shared instance is held in the companion.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.ui.event.ActionEventWrapper

internal class YeahListener : (ActionEventWrapper)->Unit {
    override fun invoke(event: ActionEventWrapper){onEvent(event)}

    fun onEvent(event: ActionEventWrapper) {
        println("yeah!!")
    }

    companion object {
        val INSTANCE = YeahListener()
    }

}
