/*
 * Refreshes a conflict polygon item by calling that item's own updateConflictPolygon.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.doc.model.drawable.ConflictPolygon.ConflictPolygonItem

object RefreshConflictPolygon {
    fun refreshConflictPolygon(i: ConflictPolygonItem) {
        i.updateConflictPolygon()
    }
}
