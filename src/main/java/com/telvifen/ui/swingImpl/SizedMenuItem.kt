/*
 * Menu item that stores its own accelerator text and hidden flag for ShortcutItem and widens its
 * preferred size by the rendered width of that text unless hidden. It passes popup-open state to
 * its delegate, picks MenuItemUIEx unless the platform flag is set, and lets a MenuHoverListener
 * receive its motion events.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import com.telvifen.util.ResourceUtils
import java.awt.Dimension
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionListener
import javax.swing.JMenuItem
import javax.swing.SwingUtilities

@Suppress("unused", "UNUSED_PARAMETER")
class SizedMenuItem : JMenuItem,
    IUserPreferredSize,
    ShortcutItem,
    Highlightable,
    MouseMotionListener {

    private var prefWidth = -1
    private var prefHeight = -1
    private var text: String = ""
    /**
     * Backs isHidden only; it is separate from the item's Swing selection state.
     */
    private var selected = false

    constructor() : super()

    init {
        this.addMouseMotionListener(this)
        this.addMouseMotionListener(MenuHoverListener(this))
    }

    override var userPrefW: Int
        get() = prefWidth
        set(w) {
            prefWidth = w
        }

    override var userPrefH: Int
        get() = prefHeight
        set(h) {
            prefHeight = h
        }

    override fun setPopupOpen(opened: Boolean) {
        ui?.let { (it as? Highlightable)?.setPopupOpen(opened) }
    }

    override fun getPreferredSize(): Dimension {
        // 非表示でなければショートカット文字列の幅を加える
        val base = this.resolvePreferredSize(super.getPreferredSize())
        return if (!this.isHidden) {
            // Measured with the current font on each call: a base of 120x22 and a 30-pixel
            // accelerator text give 150x22.
            val fm = this.getFontMetrics(this.getFont())
            val width = SwingUtilities.computeStringWidth(fm, this.acceleratorText)
            Dimension(base.width + width, base.height)
        } else {
            base
        }
    }

    override var acceleratorText: String
        get() = this.text
        set(value) {
            this.text = value
        }

    override var isHidden: Boolean
        get() = this.selected
        set(value) {
            this.selected = value
        }

    /**
     * setUI()。モノによって切り替えるようにする。
     */
    override fun updateUI() {
        // The JMenuItem constructor calls this before this class's fields are set, so it must not
        // read them.
        if (ResourceUtils.instance.isMacFlagO) {
            super.updateUI()
        } else {
            this.setUI(MenuItemUIEx())
        }
    }

    override fun mouseDragged(e: MouseEvent?) {
        // 特になにもしない
    }

    override fun mouseMoved(e: MouseEvent?) {
        // 特になにもしない
    }
}
