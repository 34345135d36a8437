/*
 * Holds edit state per parameter: a value map, a selected set and a marked set, plus optional
 * change and reset callbacks. Storing a value or selecting an id adds that id to the selected set.
 * The notify methods only forward to whichever callback is assigned and do nothing while it is
 * null.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model

import com.telvifen.cubism.doc.model.id.CParameterId

open class ParamEditState {
    /**
     * Public and mutable, so writing into this map directly skips setValue and leaves the id
     * unselected.
     */
    val values: HashMap<CParameterId, Float> = HashMap()
    private val _selected: MutableSet<CParameterId> = mutableSetOf()
    private val _marked: MutableSet<CParameterId> = mutableSetOf()
    var onChange: ((CParameterId, Float, Boolean) -> Unit)? = null
    var onReset: (() -> Unit)? = null

    val selected: Set<CParameterId>
        get() = _selected

    open val marked: Set<CParameterId>
        get() = _marked

    open fun getValue(id: CParameterId): Float? = values[id]

    open fun setValue(id: CParameterId, value: Float) {
        // Storing a value selects the id but leaves the marks as they were.
        _selected.add(id)
        values[id] = value
    }

    open fun notifyChange(id: CParameterId, value: Float, isFinal: Boolean) {
        onChange?.invoke(id, value, isFinal)
    }

    open fun notifyReset() {
        onReset?.invoke()
    }

    // Selecting an id also makes it the only marked one.
    open fun select(id: CParameterId) {
        _selected.add(id)
        // For example, marks {a, b} become {c} after select(c), while the selected set keeps its
        // earlier ids and gains c.
        clearMarked()
        _marked.add(id)
    }

    open fun unmark(id: CParameterId) {
        _marked.remove(id)
    }

    // Marks the id without clearing the other marks.
    open fun mark(id: CParameterId) {
        _marked.add(id)
    }

    open fun isMarked(id: CParameterId): Boolean = _marked.contains(id)

    open fun clearMarked() {
        _marked.clear()
    }

    open fun isSelected(id: CParameterId): Boolean = _selected.contains(id)

    open fun clearSelected() {
        _selected.clear()
    }
}
