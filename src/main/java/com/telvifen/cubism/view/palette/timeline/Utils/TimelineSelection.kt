package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source

/**
 * Selection of tracks in the timeline from other tools.
 */
object TimelineSelection {
    /**
     * Delegates to TimelineUtils; clear() drops the track selection through it as well.
     */
    fun select(track: ICMvTrack_Source) = TimelineUtils.selectTrack(track)

    fun clear() = TimelineUtils.clearSelection()
}
