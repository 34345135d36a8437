package com.telvifen.undo

/**
 * Builds undoables from functions.
 */
object UUUndo {
    val instance get() = this

    /**
     * An undoable whose redo runs [execFunc] and whose undo runs [undoFunc]; [postFunc] (when given)
     * runs after each of them, its exceptions printed, not thrown.
     *
     * @param execNow when true [execFunc] (and [postFunc]) run now and the result is ready to be
     *  undone; when false nothing runs until the first redo
     */
    fun createUndo(
        undoName: String,
        execNow: Boolean,
        execFunc: () -> Unit,
        undoFunc: () -> Unit,
        postFunc: (() -> Unit)? = null,
    ): ACUndoable {
        // With execNow false both flags stay off, and only forceRedo, which sets redoable first,
        // passes the check in redo.
        val undoable = object : ACSimpleUndoable(undoName) {
            override fun undo() {
                // check throws IllegalStateException, not the Swing undo exceptions.
                check(canUndo) { "not undoable" }
                undoFunc()
                set_undoable(false)
                set_redoable(true)
                fireUndoRedoEvent(true)
            }

            override fun redo() {
                check(canRedo) { "not redoable" }
                execFunc()
                set_undoable(true)
                set_redoable(false)
                fireUndoRedoEvent(false)
            }
        }
        // Added before forceRedo, so postFunc also runs after the first execFunc.
        if (postFunc != null) undoable.addUndoRedoListener(ExceptionPrintingListener { postFunc() })
        if (execNow) undoable.forceRedo()
        return undoable
    }
}
