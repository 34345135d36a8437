package com.telvifen.undo

import jp.lanlanex.ui.event.UiEvent

/**
 * Reads the events handed to undo / redo listeners.
 */
object UndoEventUtil {
    /**
     * Returns this object, so UndoEventUtil.instance and UndoEventUtil are the same.
     */
    val instance get() = this

    /**
     * Event of one undo or redo of [source].
     */
    class UndoRedoUiEvent(source: ACUndoable, val isUndo: Boolean) : UiEvent(source)

    /**
     * True when [e] comes from a redo; false for an undo and for any other event.
     */
    fun isRedo(e: UiEvent?): Boolean = e is UndoRedoUiEvent && !e.isUndo
}
