/*
 * Action that sets the sketch state on every listed part, then refreshes the parts tree, its
 * selection, the repaint and the inspector.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.ui.event.ActionEventWrapper

internal class ApplySketchAction(
    private val parts: List<CPartSource>,
    private val handler: PartsPaletteMouseHandler,
    private val flag: Boolean
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        for (part in parts) {
            // Stores the inverse of flag, so passing true clears sketch and passing false sets it.
            part.setSketch(!flag)
        }
        handler.host.refreshTree()
        handler.host.treeTableView?.syncSelectionFromTree()
        handler.host.treeTable.repaint()
        handler.host.pack.updateInspector()
    }
}
