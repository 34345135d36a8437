package com.telvifen.ui.control

import com.telvifen.ui.FlatLaF.FlatLaFCommon
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * The Swing component of [CBlocker]: a translucent layer laid over the block target. While shown
 * ([block]) it takes the mouse events over its area and drops the key events meant for the
 * target's components; it starts hidden.
 */
class JBlocker : JComponent() {

    /**
     * Alpha 179 of 255 makes the overlay about 70% opaque, so the target shows through dimmed.
     */
    private var blockColor: Color = FlatLaFCommon.theme.overlayBaseColor().let { Color(it.red, it.green, it.blue, 179) }

    /** ブロックする領域のコンポーネント (whose key events are dropped while blocking) */
    private var blockTarget: JComponent? = null

    private val keyDispatcher = KeyEventDispatcher { e: KeyEvent ->
        val source = e.source
        val target = blockTarget
        // Returning true tells the focus manager the event is handled, so it goes no further. Key
        // events from the target's components are dropped, others pass, and nothing is dropped
        // without a target.
        source is Component && target != null && SwingUtilities.isDescendingFrom(source, target)
    }

    init {
        isVisible = false
        // Not opaque, so Swing also paints what lies below the translucent fill.
        isOpaque = false
        // A mouse listener makes this layer the target of the mouse events over it.
        val eater = object : MouseAdapter() {}
        addMouseListener(eater)
        addMouseMotionListener(eater)
        addMouseWheelListener(eater)
    }

    fun getBlockColor(): Color = blockColor

    fun setBlockColor(c: Color) {
        blockColor = c
        repaint()
    }

    fun setBlockTarget(target: JComponent) {
        blockTarget = target
    }

    /** ブロックを始める (shows the layer) */
    fun block() {
        val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        // Removing before adding keeps the dispatcher registered once when block() is called
        // twice.
        kfm.removeKeyEventDispatcher(keyDispatcher)
        kfm.addKeyEventDispatcher(keyDispatcher)
        isVisible = true
        repaint()
    }

    /** ブロックを終える (hides the layer) */
    fun unblock() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher)
        isVisible = false
    }

    override fun paintComponent(g: Graphics) {
        g.color = blockColor
        g.fillRect(0, 0, width, height)
    }
}
