package com.telvifen.cubism.view.palette.timeline.Utils

/**
 * Frames marked while a track is dragged (its start and end before the drag), drawn as guide lines
 * over the key rows.
 */
object DragFrameGuide {
    /**
     * Frames pile up until clear; the same frame added twice is kept twice.
     */
    val frames: MutableList<Int> = ArrayList()

    fun addFrame(frame: Int) {
        frames.add(frame)
    }

    /** Forgets the frames ([repaint]: and draws the rows without them). */
    fun clear(repaint: Boolean) {
        frames.clear()
        // Without repaint, the old guide lines stay drawn until the next refresh.
        if (repaint) TimelineState.refreshView()
    }
}
