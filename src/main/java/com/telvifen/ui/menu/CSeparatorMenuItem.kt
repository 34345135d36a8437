package com.telvifen.ui.menu

import javax.swing.JComponent
import javax.swing.JPopupMenu

/**
 * メニューの区切り線. Menus and context menus add a separator of their own in its place; in a
 * container it is shown as a horizontal line.
 */
class CSeparatorMenuItem : CMenuItem() {

    override fun initJComponent(): JComponent = JPopupMenu.Separator()

    override fun toString(): String = "CSeparatorMenuItem"
}
