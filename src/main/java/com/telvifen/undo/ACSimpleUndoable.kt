package com.telvifen.undo

/**
 * Base of the undoables whose change is made by their own [redo]: a new one is neither undoable
 * nor redoable until it is performed, as with `set_redoable(true); redo()` or [forceRedo].
 */
abstract class ACSimpleUndoable(undoName: String) : ACUndoable(undoName) {
    init {
        // The base starts not redoable too, so both flags start off.
        set_undoable(false)
    }
}
