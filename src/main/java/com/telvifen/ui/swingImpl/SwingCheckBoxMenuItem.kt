/*
 * Checkable menu item with user-set preferred sizing that keeps its own accelerator text and
 * hidden flag for ShortcutItem, passes popup-open state to its delegate, picks
 * CheckBoxMenuItemUIEx unless the platform flag is set, and lets a MenuHoverListener receive its
 * motion events.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import com.telvifen.util.ResourceUtils
import java.awt.Dimension
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionListener
import javax.swing.JCheckBoxMenuItem

class SwingCheckBoxMenuItem : JCheckBoxMenuItem(),
    IUserPreferredSize,
    Highlightable,
    ShortcutItem,
    MouseMotionListener {

    private var prefWidth = -1
    private var prefHeight = -1
    private var text: String = ""
    /**
     * Backs isHidden only; the check mark state stays in the button model.
     */
    private var selected = false

    init {
        this.addMouseMotionListener(this)
        this.addMouseMotionListener(MenuHoverListener(this))
    }

    override var userPrefW: Int
        get() = this.prefWidth
        set(w) {
            this.prefWidth = w
        }

    override var userPrefH: Int
        get() = this.prefHeight
        set(h) {
            this.prefHeight = h
        }


    override fun setPopupOpen(opened: Boolean) {
        ui?.let { (it as? Highlightable)?.setPopupOpen(opened) }
    }

    /**
     * The width comes only from the resolved size; the accelerator text width is not added here.
     */
    override fun getPreferredSize(): Dimension =
        this.resolvePreferredSize(super.getPreferredSize())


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
        // Called by the superclass constructor before this class's fields are initialized.
        if (ResourceUtils.instance.isMacFlagO) {
            super.updateUI()
        } else {
            this.setUI(CheckBoxMenuItemUIEx())
        }
    }

    override fun mouseDragged(e: MouseEvent?) {
        // 特になにもしない
    }

    override fun mouseMoved(e: MouseEvent?) {
        // 特になにもしない
    }
}
