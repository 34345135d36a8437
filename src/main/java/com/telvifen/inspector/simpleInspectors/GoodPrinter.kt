/*
 * Prints the same fixed message to standard output for each action event passed to it, through a
 * single instance held in the companion.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.ui.event.ActionEventWrapper

internal class GoodPrinter : (ActionEventWrapper)->Unit {
    override fun invoke(event:ActionEventWrapper){onEvent(event)}

    fun onEvent(event: ActionEventWrapper) {
        println("good!!")
    }

    companion object {
        val INSTANCE = GoodPrinter()
    }
}
