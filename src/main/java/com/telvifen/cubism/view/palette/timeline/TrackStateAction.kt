/*
 * Starts a row drag for the track through TrackEditUtils.startRowDrag, passing only the track,
 * unlike TrackVisibilityAction.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.ui.event.ActionEventWrapper

class TrackStateAction(private val track: ICMvTrack_Source) :
    Function1<ActionEventWrapper, Unit> {
    override fun invoke(event: ActionEventWrapper) {
        TrackEditUtils.startRowDrag(this.track)
    }
}
