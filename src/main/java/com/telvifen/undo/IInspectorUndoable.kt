package com.telvifen.undo

import com.telvifen.util.reflect.PropertyChangeInfo

/**
 * An object shown in the inspector that records its own undo for a property change.
 */
interface IInspectorUndoable {
    /**
     * Called before the property named in [info] is changed; returns the undo that will take the
     * change back (it snapshots the state now), or null when this object records none for it.
     */
    fun prepareUndo(info: PropertyChangeInfo<Any>): ACUndoable?
}
