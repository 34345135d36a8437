/*
 * Action that expands each listed part recursively in the parts tree through the shared mouse
 * handler.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.ui.event.ActionEventWrapper

internal class ApplyPartStatesAction(
    private val parts: List<CPartSource>,
    private val handler: PartsPaletteMouseHandler
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        for (part in parts) {
            handler.expandSourceRecursive(part)
        }
        // Runs once, after all expansions, so the selection matches the final tree shape.
        handler.syncSelectionFromTree()
    }
}
