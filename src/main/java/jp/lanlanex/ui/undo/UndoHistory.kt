package jp.lanlanex.ui.undo

/**
 * A history that can take back and make again its steps.
 */
interface UndoHistory {
    fun canUndo(): Boolean
    fun canRedo(): Boolean
    fun undo()
    fun redo()
}
