/*
 * Action that sets the part state to false on each listed part through the handler's static
 * setPartState, then asks the handler for one refresh.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.ui.event.ActionEventWrapper

internal class DisablePartsAction(
    private val parts: List<CPartSource>,
    private val handler: PartsPaletteMouseHandler
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        for (part in parts) {
            PartsPaletteMouseHandler.setPartState(part, false)
        }
        handler.setPendingDragAndRefresh(true)
    }
}
