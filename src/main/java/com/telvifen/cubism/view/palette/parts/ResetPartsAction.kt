/*
 * Action that collapses each listed part's tree node recursively through the handler, the inverse
 * of the expansion in ApplyPartStatesAction.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.ui.event.ActionEventWrapper

internal class ResetPartsAction(
    private val parts: List<CPartSource>,
    private val handler: PartsPaletteMouseHandler
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        for (part in parts) {
            handler.collapseSourceRecursive(part)
        }
        // Re-syncs the selection once, after every collapse has run.
        handler.syncSelectionFromTree()
    }
}
