/*
 * Menu that adds user-set preferred sizing, switches the single-key shortcuts of its registered
 * CMenuItems on while selected and off when deselected, and picks its UI delegate by a platform
 * flag. When nested as a submenu it tells every Highlightable sibling whether its popup is opening
 * or closing, and while its popup shows, pointer moves record the popup origin, popup height and
 * pointer position in MouseStateHolder.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.ui.IUserPreferredSize
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.util.ResourceUtils
import java.awt.Dimension
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionListener
import javax.swing.JMenu
import javax.swing.JMenuBar

@Suppress("UNUSED_PARAMETER")
class SizedMenu : JMenu,
    IUserPreferredSize,
    Highlightable,
    MouseMotionListener {

    private var prefWidth = -1
    private var prefHeight = -1
    private val menuItems = ArrayList<CMenuItem>()

    constructor() : super()

    /**
     * Runs after the JMenu constructor, which has already called updateUI; both this menu and a
     * MenuHoverListener receive every motion event.
     */
    init {
        this.addMouseMotionListener(this)
        this.addMouseMotionListener(MenuHoverListener(this))
    }

    /**
     * Returns the list itself, so items added by callers take part in the shortcut switching.
     */
    fun menuItems(): ArrayList<CMenuItem> = menuItems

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
        // Does nothing if no delegate is installed or the delegate is not Highlightable.
        ui?.let { (it as? Highlightable)?.setPopupOpen(opened) }
    }

    override fun getPreferredSize(): Dimension? =
        resolvePreferredSize(super.getPreferredSize())

    /**
     * setUI()。モノによって切り替えるようにする。
     */
    override fun updateUI() {
        if (ResourceUtils.instance.isMacFlagO) {
            super.updateUI()
        } else {
            this.setUI(MenuUIEx())
        }
    }

    override fun fireMenuDeselected() {
        this.menuItems.forEach {
            it.singleShortcutOff()
        }
        super.fireMenuDeselected()
    }

    override fun fireMenuSelected() {
        this.menuItems.forEach {
            it.singleShortcutOn()
        }
        super.fireMenuSelected()
    }

    override fun mouseDragged(e: MouseEvent?) {
        // 何もしない
    }

    override fun mouseMoved(e: MouseEvent?) {
        (ui as? MenuUIEx)
            ?.mouseListener
            ?.let { listener ->
                listener.mouseEntered(e)
            }

        // ポップアップ表示中は，その原点・高さとマウス位置を記録する
        if (this.isPopupMenuVisible) {
            // mousePosition is null when the pointer is outside this menu, and then nothing is
            // recorded.
            this.mousePosition?.let { pos ->
                val offset = this.popupMenuOrigin
                MouseStateHolder.instance.targetPoint = offset
                MouseStateHolder.instance.offset = this.popupMenu.height
                MouseStateHolder.instance.originPoint = pos
            }
        }
    }

    override fun setPopupMenuVisible(b: Boolean) {
        // Top-level menus on a menu bar skip the sibling notification.
        if (parent is JMenuBar) {
            super.setPopupMenuVisible(b)
            return
        }

        val flag = b
        if (flag) {
            parent.components
                .forEach { (it as? Highlightable)?.setPopupOpen(true) }
        } else if (!flag) {
            parent.components
                .forEach { (it as? Highlightable)?.setPopupOpen(false) }
        }
        super.setPopupMenuVisible(b)
    }
}
