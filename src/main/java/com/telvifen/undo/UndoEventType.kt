/*
 * The two kinds of change carried in UndoStateEvent's kind field.
 */
package com.telvifen.undo

enum class UndoEventType {
    UNDO_OR_REDO, UNDO_HISTORY_CHANGED
}
