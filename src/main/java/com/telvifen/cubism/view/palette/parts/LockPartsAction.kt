/*
 * Locks each given part recursively, then has the tree view mark a pending drag and refresh once,
 * so the redraw sees every part already locked.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.ui.event.ActionEventWrapper

class LockPartsAction(private val parts: List<CPartSource>, private val palette: PartsTreeTableView) :
    (ActionEventWrapper) -> Unit {
    override fun invoke(p1: ActionEventWrapper) {
        for (part in parts) {
            PartsTreeTableView.Companion.setLockedRecursiveStatic(part, true, true)
        }
        PartsTreeTableView.Companion.setPendingDragAndRefresh(palette, true)
    }
}
