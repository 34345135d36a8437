/*
 * Writes a one-button CX layout to a temporary file and loads it with a Controller instance. It
 * then clicks the button and checks that the handler named in onAction received the event.
 */
package com.telvifen.ui.binding

import com.telvifen.ui.control.CButton
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.event.ActionEvent
import java.io.File

/** A button of a CX layout bound with `onAction="#method"` to a handler of its controller that takes the event. */
class ReflectiveListenerTest {

    class Controller {
        var command: String? = null

        /**
         * The name pressed matches "#pressed" in the layout, and the handler takes the
         * ActionEvent.
         */
        @CX
        fun pressed(e: ActionEvent) {
            command = e.actionCommand
        }
    }

    @Test
    fun pressingTheButtonCallsTheHandlerWithItsEvent() {
        val layout = File.createTempFile("button", ".cx").apply {
            deleteOnExit()
            writeText(
                """<?xml version="1.0" encoding="UTF-8"?>
                |<?import com.telvifen.ui.control.CButton?>
                |<CButton xmlns="http://telvifen.com/cxui/1.0" text="Go" onAction="#pressed"/>
                |""".trimMargin()
            )
        }
        val controller = Controller()
        // The assertion expects the event's action command to equal the button's text, "Go".
        CXLoader(layout, null, controller).load<CButton>()!!.doClick()
        assertEquals("Go", controller.command)
    }
}
