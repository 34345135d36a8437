/*
 * Copies each received boolean into the wrapped check menu item's selected state.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.menu.CCheckMenuItem

internal class MenuItemCheckMirror(private val menuItem: CCheckMenuItem) : (Boolean) -> Unit {
    override operator fun invoke(selected: Boolean) {
        menuItem.setSelected(selected)
    }
}
