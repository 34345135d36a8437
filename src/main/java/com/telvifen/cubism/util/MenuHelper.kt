package com.telvifen.cubism.util

import javax.swing.JPopupMenu
import javax.swing.MenuElement
import javax.swing.MenuSelectionManager

/**
 * ライセンスに応じたメニューの状態と、開いているメニューの更新。
 */
object MenuHelper {
    /** Whether the menus that need full features are usable (set from the licence state). */
    var isFullFeatureMenu: Boolean = false
        private set

    /**
     * True makes the full-feature menus usable and false restricts them, despite the name of this
     * method.
     */
    fun setRestricted(fullFeatures: Boolean) {
        isFullFeatureMenu = fullFeatures
    }

    /** The menu open now, or null. */
    fun getActiveMenu(): MenuElement? = MenuSelectionManager.defaultManager().selectedPath.lastOrNull()

    /** Lays out and repaints the open menus, so their items show the current state. */
    fun refresh() {
        // The selected path runs from the top menu down to the deepest open popup, so every open
        // level is refreshed.
        for (element in MenuSelectionManager.defaultManager().selectedPath) {
            val component = element.component
            component.revalidate()
            component.repaint()
            (component as? JPopupMenu)?.pack()
        }
    }

    /** Closes the open menus; they are built again, with the current state, when opened. */
    fun reset() {
        // Clearing the selected path closes every open menu and popup at once.
        MenuSelectionManager.defaultManager().clearSelectedPath()
    }
}
