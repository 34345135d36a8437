package com.telvifen.undo

import com.telvifen.core.ICopyable
import javax.swing.undo.CannotRedoException
import javax.swing.undo.CannotUndoException

/**
 * Undo by snapshot: build it before [target] is changed. It keeps a deep copy of the target as it
 * was; undo copies the state of that moment back into the same target object (after keeping the
 * changed state for redo), and redo copies the changed state back again.
 *
 * @param undoName name shown in the history
 * @param target the object whose state is restored in place
 */
class SimpleUndo(undoName: String, target: ICopyable) : ACUndoable(undoName) {

    private var target: ICopyable? = target
    /**
     * Copied when built, so build it before the target changes.
     */
    private var beforeState: ICopyable? = target.deepCopy()
    private var afterState: ICopyable? = null

    override fun undo() {
        if (!canUndo) throw CannotUndoException()
        fireWillExecuteUndoRedoEvent(true)
        val target = target!!
        // The changed state is kept before restoring so that redo can bring it back.
        afterState = target.deepCopy()
        // Restored in place, so references to the target object stay valid.
        target.reinit(beforeState!!)
        set_undoable(false)
        set_redoable(true)
        fireUndoRedoEvent(true)
    }

    override fun redo() {
        if (!canRedo) throw CannotRedoException()
        fireWillExecuteUndoRedoEvent(false)
        val target = target!!
        // Without a state kept by undo (forceRedo of a fresh snapshot) the target already holds it.
        afterState?.let {
            // The state before this redo becomes the one the next undo returns to.
            beforeState = target.deepCopy()
            target.reinit(it)
        }
        set_undoable(true)
        set_redoable(false)
        fireUndoRedoEvent(false)
    }

    override fun die() {
        super.die()
        target = null
        beforeState = null
        afterState = null
    }
}
