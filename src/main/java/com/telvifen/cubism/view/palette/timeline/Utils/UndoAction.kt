/*
 * Enumerates five undo actions as constants, with no data or behaviour.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

enum class UndoAction
{
    UNDO_BEGIN,
    UNDO_END,
    UNDO_CANCEL,
    UNDO_EXECUTE,
    NOUNDO_EDITCHANGE,
}
