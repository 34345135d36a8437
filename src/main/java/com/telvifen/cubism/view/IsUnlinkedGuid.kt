/*
 * Returns true only for a non-null number that the selection state's history does not contain.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.doc.model.ModelingSelectionState

class IsUnlinkedGuid(private val doc : ModelingSelectionState) {
    fun isUnlinkedGuid(s: String, i: Int?) = i != null && !doc.history.contains(i)
}
