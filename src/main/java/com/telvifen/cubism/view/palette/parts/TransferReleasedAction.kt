/*
 * On drop release, under the same guard as the drag action, logs the event, reselects the tree by
 * the handler's selected parts and resets the cell renderer's drop point.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTransferHandler
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeCellRenderer
import java.awt.Point
import kotlin.jvm.internal.Ref

class TransferReleasedAction(val dragged: Ref.BooleanRef, val palette: PartsPalette, val handler: PartsTransferHandler) :
    () -> Unit {
    override fun invoke() {
        // The dragged flag is a shared Ref, so any holder of it can suppress this step by setting
        // it.
        if (!dragged.element && !palette.isLockDragEnabled && palette.viewContext !is CEViewContext_FormAnimationView) {
            palette.treeTableView!!.logEvent("transferHandler : setOnReleased", true)
            // After this reselection, the renderer, which must be a PartsTreeCellRenderer for the
            // cast to succeed, gets a new drop point at the origin (0, 0).
            palette.treeTableView!!.selectBySelectedParts(handler.getSelectedParts(), true)
            (palette.treeTableView!!.tree.cellRenderer!! as PartsTreeCellRenderer).setDropPoint(Point())
        }
    }
}
