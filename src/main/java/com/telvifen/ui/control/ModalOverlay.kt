/*
 * Translucent cover that fills its bounds with the theme's overlay color and, while shown,
 * intercepts mouse and key input. It is its own mouse and motion listener, consuming each mouse
 * event that reaches it, and showOverlay installs a key dispatcher that claims keys for which
 * GuiUtils.isAncestorOf(target, source) holds; hideOverlay removes it.
 */
package com.telvifen.ui.control

import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.util.GuiUtils
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.event.MouseInputListener
import kotlin.math.roundToInt

class ModalOverlay : JComponent(), MouseInputListener {
    private val keyDispatcher: KeyEventDispatcher

    var target: JComponent? = null
    var overlayColor: Color

    fun showOverlay() {
        // Removing before adding keeps the dispatcher registered once, however often showOverlay
        // is called.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .removeKeyEventDispatcher(keyDispatcher)
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher)
        setVisible(true)
    }

    fun hideOverlay() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .removeKeyEventDispatcher(keyDispatcher)
        setVisible(false)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g as Graphics2D
        g2.setColor(this.overlayColor)
        g2.fillRect(0, 0, getWidth(), getHeight())
    }

    override fun mouseClicked(e: MouseEvent) {
        e.consume()
    }

    override fun mouseEntered(e: MouseEvent) {
        e.consume()
    }

    override fun mouseExited(e: MouseEvent) {
        e.consume()
    }

    override fun mousePressed(e: MouseEvent) {
        e.consume()
    }

    override fun mouseReleased(e: MouseEvent) {
        e.consume()
    }

    override fun mouseDragged(e: MouseEvent) {
        e.consume()
    }

    override fun mouseMoved(e: MouseEvent) {
        e.consume()
    }

    init {
        val color = FlatLaFCommon.theme.overlayBaseColor()
        this.overlayColor =
            Color(color.red, color.green, color.blue, 0.7f.times(255).roundToInt())
        setVisible(false)
        addMouseListener(this)
        addMouseMotionListener(this)
        this.keyDispatcher = object : KeyEventDispatcher {
            override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                val component = e.getSource()
                // Returning true tells the focus manager the key is handled, so it goes no
                // further; keys whose source is not a Component pass on.
                if (component is Component) return GuiUtils.isAncestorOf(
                    target,
                    component
                )
                return false
            }
        }
    }
}
