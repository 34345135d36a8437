package com.telvifen.cubism.doc.animation

import com.telvifen.undo.ACUndoable
import javax.swing.undo.CannotRedoException
import javax.swing.undo.CannotUndoException

/**
 * Undo by snapshot, made before a change: keeps the state [capture] gives at that moment; undo
 * keeps the changed state and puts the earlier one back with [restore], redo puts the changed
 * state back.
 */
internal class SnapshotUndo<S>(name: String, private val capture: () -> S, private val restore: (S) -> Unit) :
    ACUndoable(name) {
    /**
     * The state is captured at construction, so the object must be built before the change is
     * made.
     */
    private var before: S? = capture()
    private var after: S? = null

    override fun undo() {
        if (!canUndo) throw CannotUndoException()
        fireWillExecuteUndoRedoEvent(true)
        // The changed state is captured at undo time, so redo returns to exactly what undo
        // replaced.
        after = capture()
        before?.let(restore)
        set_undoable(false)
        set_redoable(true)
        fireUndoRedoEvent(true)
    }

    override fun redo() {
        if (!canRedo) throw CannotRedoException()
        fireWillExecuteUndoRedoEvent(false)
        after?.let {
            // Captured again, so a later undo restores the state from just before this redo.
            before = capture()
            restore(it)
        }
        set_undoable(true)
        set_redoable(false)
        fireUndoRedoEvent(false)
    }

    override fun die() {
        super.die()
        // Drops both snapshots so their copies can be collected once the edit is dead.
        before = null
        after = null
    }
}
