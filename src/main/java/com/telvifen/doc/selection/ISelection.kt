package com.telvifen.doc.selection

import com.telvifen.core.ICopyable

interface ISelection : ICopyable {
    /**
     * @return sub [PointSelector]
     */
    val pointSelector: PointSelector?

    /**
     * Clears the selection held below this object.
     */
    fun clearSubSelection()

    /**
     * Clears the selected points, returning whether any were selected.
     */
    fun clearOneLevelSelection(): Boolean {
        // No point selector, or none selected, reports false without clearing.
        val selector = pointSelector ?: return false
        if (selector.selectedCount <= 0) return false
        selector.clear()
        return true
    }
}
