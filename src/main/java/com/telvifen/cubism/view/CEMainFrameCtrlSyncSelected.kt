/*
 * Pushes a boolean into the wrapped check menu item's selected state, so a boolean listener can
 * drive the item's check mark.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.menu.CCheckMenuItem

internal class CEMainFrameCtrlSyncSelected(private val item: CCheckMenuItem) : (Boolean) -> Unit {
    fun syncSelected(z: Boolean) = item.setSelected(z)

    override fun invoke(selected: Boolean) = syncSelected(selected)
}
