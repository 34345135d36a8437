package com.telvifen.inspector.simpleInspectors

import com.telvifen.doc.IEditMode
import com.telvifen.undo.GroupUndo

/** Host that accepts an edit mode and exposes its current undo group. */
interface EditModeUndoHost {
    /**
     * Accepts null as well as an edit mode.
     */
    fun setEditMode(editMode: IEditMode?)
    /**
     * Returns null when there is no current undo group.
     */
    fun getCurrentUndo(): GroupUndo?
}
