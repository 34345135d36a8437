/*
 * On drag, copies the transfer handler's selected parts into the tree view's selection. It skips
 * this when the shared dragged flag is set, drag locking is on, or the palette is in a form
 * animation view.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTransferHandler
import kotlin.jvm.internal.Ref

class TransferDraggedAction(val dragged: Ref.BooleanRef, val palette: PartsPalette, val handler: PartsTransferHandler) :
    () -> Unit {
    override fun invoke() {
        if (!dragged.element && !palette.isLockDragEnabled && palette.viewContext !is CEViewContext_FormAnimationView) {
            // The !! means treeTableView must already exist here, or this throws.
            palette.treeTableView!!.logEvent("transferHandler : setOnDragged")
            palette.treeTableView!!.selectedNodes = handler.getSelectedParts()
        }
    }
}
