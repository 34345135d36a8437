package com.telvifen.cubism.view.palette.timeline.Utils

/**
 * Commands sent to the timeline state: an undo or redo of a timeline edit ran.
 */
enum class TimelineCommand {
    /**
     * Handled by TimelineState.execute, which turns it into the UNDO_EXECUTE undo action and
     * refreshes the rows.
     */
    UNDO_EXECUTE,
}
