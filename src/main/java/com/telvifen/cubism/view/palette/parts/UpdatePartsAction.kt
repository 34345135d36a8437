/*
 * Action that calls the handler's static setLockedRecursiveStatic with false for each listed part,
 * then asks the handler for one pending-drag refresh.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.ui.event.ActionEventWrapper

internal class UpdatePartsAction(
    private val parts: List<CPartSource>,
    private val handler: PartsPaletteMouseHandler
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        for (part in parts) {
            PartsPaletteMouseHandler.setLockedRecursiveStatic(part, false, true)
        }
        handler.setPendingDragAndRefresh(true)
    }
}
