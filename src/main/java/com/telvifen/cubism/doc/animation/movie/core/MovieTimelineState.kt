/*
 * Holds the mutable, non-serialized editing state of a movie timeline: snap interval, selected
 * frame range, attribute and widget lists, hover and selection sets, optional loop, fade, marker
 * and cut frames, the current track, and the playback flag and clock. Callers read and write the
 * fields directly; no method here keeps them consistent with each other.
 */
package com.telvifen.cubism.doc.animation.movie.core

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CArrayList
import com.telvifen.ui.CWidget

@NotSerializableClass
class MovieTimelineState {
    var snapInterval: Float = 10.0f
    var selectionStart: Int = 0
    var selectionEnd: Int = 0
    /**
     * The list references can be replaced only inside this class, but their contents can still be
     * changed by any caller.
     */
    var attrs: CArrayList<ICMvAttr> = CArrayList<ICMvAttr>()
        private set
    var widgets: CArrayList<CWidget> = CArrayList<CWidget>()
        private set
    var pendingWidgets: CArrayList<CWidget> = CArrayList<CWidget>()
        private set

    val hoverWidgets: CArrayList<CWidget> = CArrayList<CWidget>()

    val selectedWidgets: CArrayList<CWidget> = CArrayList<CWidget>()

    /**
     * Null means no loop start is set; the other nullable frame fields below follow the same
     * convention.
     */
    var loopStart: Int? = null

    var loopEnd: Int? = null

    var fadeInFrame: Int? = null

    var fadeOutFrame: Int? = null

    var markerIn: Int? = null

    var markerOut: Int? = null

    var cutIn: Int? = null

    var cutOut: Int? = null

    var trackSource: ICMvTrack_Source? = null
    var playing: Boolean = false
    /**
     * Playback time in seconds, kept as a Double, separate from the integer frame fields.
     */
    var elapsedSec: Double = 0.0

    /** Makes [track] the current track of the timeline. */
    fun updateTrack(track: ICMvTrack_Source?) {
        trackSource = track
    }

    /** The timeline this state describes (what [TimelineUtils.refreshTimeline] is given). */
    val timeline: MovieTimelineState
        get() = this
}
