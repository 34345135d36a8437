package com.telvifen.undo

/**
 * A step that changes nothing itself: it rides in a group to carry an object of the caller's
 * (for example the data an edit started from) that can be looked up in the history later.
 */
class CustomObjectEmptyUndo : ACUndoable("CustomObject") {

    private var customObject: Any? = null

    fun setCustomObject(customObject: Any?) {
        this.customObject = customObject
    }

    fun getCustomObject(): Any? = customObject

    override fun undo() {
        // Flips only the flags, so a group or history passes over this step; listeners still run.
        set_undoable(false)
        set_redoable(true)
        fireUndoRedoEvent(true)
    }

    override fun redo() {
        set_undoable(true)
        set_redoable(false)
        fireUndoRedoEvent(false)
    }

    override fun die() {
        super.die()
        // Dropped so a released history no longer holds the caller's object.
        customObject = null
    }
}
