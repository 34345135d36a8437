package com.telvifen.cubism.doc.selection

import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.ISelection
import com.telvifen.doc.selection.ISelector
import com.telvifen.doc.selection.Resettable
import com.telvifen.type.Guid

/**
 * Selector that holds the selected objects of a document as [ACGuidSelection]s, in the order they
 * were selected.
 *
 * (The lists can be read as properties, `selected` / `selectedCount` / `selectedPoints`, or with
 * the get functions.)
 */
abstract class ACGuidSelector<T : ACGuidSelection> : ISelector, Iterable<T> {

    /**
     * Kept in selection order; addSelected_exe keeps each object in it at most once.
     */
    private val selectedList = ArrayList<T>()

    override var hoveringObject: ISelection? = null

    val selected: List<T>
        /**
         * JvmName keeps this getter from clashing with getSelected() on the JVM.
         */
        @JvmName("selectedList") get() = selectedList

    override fun getSelected(): List<T> = selectedList

    fun get_selected(): List<T> = selectedList

    val selectedCount: Int
        /**
         * JvmName keeps this getter from clashing with getSelectedCount() on the JVM.
         */
        @JvmName("selectedCountValue") get() = selectedList.size

    override fun getSelectedCount(): Int = selectedList.size

    /**
     * Guids of the selected objects, in selection order.
     */
    val selectedGuids: List<Guid>
        get() = selectedList.map { it.guid }

    /**
     * The selected points of all selected objects.
     */
    val selectedPoints: List<IPointRef>
        /**
         * JvmName keeps this getter from clashing with getSelectedPoints() on the JVM.
         */
        @JvmName("selectedPointList") get() = getSelectedPoints()

    fun getSelectedPoints(): List<IPointRef> = selectedList.flatMap { it.pointSelector?.selectedPoints ?: emptyList() }

    /**
     * Whether [selection] may be selected with this selector (checked by assertions).
     */
    abstract fun validateSelectedItem(selection: ISelection): Boolean

    /**
     * Without shift the selection becomes [obj] alone; with shift [obj] is added, or removed when
     * it is already selected.
     */
    override fun select(obj: ISelection, isShiftDown: Boolean) {
        if (isShiftDown) {
            // With shift the object is toggled: removed when selected, added otherwise.
            if (isSelected(obj)) removeSelected(obj) else addSelected(obj)
        } else {
            // The points selected on the old objects are cleared before those objects are dropped.
            clearSelection()
            addSelected(obj)
        }
    }

    /**
     * The selection becomes [selections].
     */
    fun select(selections: List<ISelection>) {
        clearAndAddAllSelected(selections)
    }

    /** The selection becomes [selection] alone. */
    fun select(selection: ISelection) = select(selection, false)

    override fun addSelected(`object`: ISelection, index: Int) {
        addSelected_exe(`object`, index)
    }

    fun addSelectedDefault(selection: ISelection) {
        addSelected(selection)
    }

    /**
     * Puts [s] into the selection at [index] (at the end for a negative index); an object already
     * selected moves there.
     */
    open fun addSelected_exe(s: ISelection, index: Int) {
        // The cast to the erased T is unchecked, so a wrong type is not caught here but only when
        // an item is later read as T.
        @Suppress("UNCHECKED_CAST")
        s as T
        // Removing first moves an object that is already selected, and index counts without it:
        // moving the first of three to index 2 puts it last.
        selectedList.remove(s)
        if (index < 0 || index > selectedList.size) selectedList.add(s) else selectedList.add(index, s)
        boundingBox.setDirty()
    }

    fun removeSelected(selection: ISelection) {
        // The points are cleared even when the object was not selected.
        selection.clearSubSelection()
        if (selectedList.remove(selection)) boundingBox.setDirty()
    }

    override fun clearHoveringObject() {
        hoveringObject = null
    }

    override fun clearSubSelection() {
        selectedList.forEach { it.clearSubSelection() }
        boundingBox.setDirty()
    }

    override fun clearSelection() {
        selectedList.forEach { it.clearSubSelection() }
        selectedList.clear()
        boundingBox.setDirty()
    }

    override fun isSelected(`object`: ISelection): Boolean = selectedList.contains(`object`)

    fun isSelected(guid: Guid): Boolean = selectedList.any { it.guid == guid }

    override fun isSelectedPoint(pt: IPointRef): Boolean = selectedList.any { it.pointSelector?.isSelected(pt) == true }

    /**
     * The resettable state of the selector: resetting it clears the selection and the hovered
     * object.
     */
    override fun getState(): MutableList<Resettable?> = mutableListOf(object : Resettable {
        override fun reset() {
            clearSelection()
            clearHoveringObject()
        }
    })

    override fun toString(): String = "${javaClass.simpleName} { ${selectedList.joinToString()} }"

    /** 選択中の項目（選択順） */
    override fun iterator(): Iterator<T> = selectedList.toList().iterator()
}
