/*
 * Defines a selector that holds ISelection objects and tracks which object is hovered; the bulk
 * helpers below are built only from addSelected and clearSelection, so an implementation supplies
 * the single-item operations.
 */
package com.telvifen.doc.selection

interface ISelector {
    fun getSelectedCount(): Int
    fun getSelected(): List<ISelection>

    var hoveringObject: ISelection?

    val boundingBox: Dirtyable

    fun select(obj: ISelection, isShiftDown: Boolean)

    fun addSelected(`object`: ISelection, index: Int = -1)

    /**
     * Clears before adding, so no earlier selection survives the replacement.
     */
    fun clearAndAddAllSelected(`object`: List<ISelection>, index: Int = -1) {
        clearSelection()
        addAllSelected(`object`, index)
    }

    /**
     * With a non-negative index the items go to consecutive positions in their list order, e.g.
     * index 2 with three objects uses 2, 3 and 4; a negative index uses addSelected's default
     * position.
     */
    fun addAllSelected(`object`: List<ISelection>, index: Int = -1) {
        if (index < 0) {
            for (`object` in `object`) {
                addSelected(`object`)
            }
        } else {
            for ((i, `object`) in `object`.withIndex()) {
                addSelected(`object`, index + i)
            }
        }
    }

    fun clearHoveringObject()

    /**
     * clear midium level selection imformations.
     */
    fun clearSubSelection() {}

    fun clearSelection()

    fun isSelected(`object`: ISelection): Boolean
    fun isSelectedPoint(pt: IPointRef): Boolean

    fun getState(): MutableList<Resettable?>
}
