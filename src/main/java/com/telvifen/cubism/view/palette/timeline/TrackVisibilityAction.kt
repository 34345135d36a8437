/*
 * Calls TrackEditUtils.startRowDrag for the track with false as a second argument, which is the
 * only difference from the call in TrackStateAction.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.ui.event.ActionEventWrapper

class TrackVisibilityAction(private val track: ICMvTrack_Source) :
    Function1<ActionEventWrapper, Unit> {
    override fun invoke(event: ActionEventWrapper) {
        TrackEditUtils
            .startRowDrag(this.track, false)
    }
}
