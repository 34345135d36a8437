/*
 * Callback that keeps a check menu item's selected state equal to the given boolean.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.menu.CCheckMenuItem

class CheckMenuItemStateSync(private val item: CCheckMenuItem) : (Boolean) -> Unit {

    override fun invoke(selected: Boolean) {

        item.setSelected(selected)


    }
}
