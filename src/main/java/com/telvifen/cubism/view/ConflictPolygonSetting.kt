/*
 * Turns the clipping mask pool on or off to match a check item's state each time it fires; no
 * repaint is requested here.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.doc.model.drawable.ConflictPolygon.ClippingMaskPool
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem

class ConflictPolygonSetting(private val item: CCheckMenuItem) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {

        ClippingMaskPool.setEnabled(item.isSelected())

    }
}
