package com.telvifen.undo

import javax.swing.undo.CannotRedoException
import javax.swing.undo.CannotUndoException

/**
 * Undo of a change that has already been made, carried out by two functions: [undoFunc] takes the
 * change back and [redoFunc] makes it again, each given [data].
 */
class LambdaUndo<T>(
    undoName: String,
    private var data: T?,
    private var undoFunc: ((T) -> Unit)?,
    private var redoFunc: ((T) -> Unit)?,
) : ACUndoable(undoName) {

    @Suppress("UNCHECKED_CAST")
    override fun undo() {
        if (!canUndo) throw CannotUndoException()
        fireWillExecuteUndoRedoEvent(true)
        // Starts done, so undoFunc is the first to run. After die the flags are off, so the check
        // above throws before the nulled function is reached.
        undoFunc!!(data as T)
        set_undoable(false)
        set_redoable(true)
        fireUndoRedoEvent(true)
    }

    @Suppress("UNCHECKED_CAST")
    override fun redo() {
        if (!canRedo) throw CannotRedoException()
        fireWillExecuteUndoRedoEvent(false)
        // data is cast unchecked, so a null data reaches redoFunc as null.
        redoFunc!!(data as T)
        set_undoable(true)
        set_redoable(false)
        fireUndoRedoEvent(false)
    }

    override fun die() {
        super.die()
        data = null
        undoFunc = null
        redoFunc = null
    }
}
