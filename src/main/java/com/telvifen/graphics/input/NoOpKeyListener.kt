/*
 * Implements KeyListener with empty handlers, so it reacts to no key events.
 */
package com.telvifen.graphics.input

import java.awt.event.KeyEvent
import java.awt.event.KeyListener

class NoOpKeyListener : KeyListener {

    override fun keyTyped(e: KeyEvent) {}

    override fun keyReleased(e: KeyEvent) {}

    override fun keyPressed(e: KeyEvent) {}
}
