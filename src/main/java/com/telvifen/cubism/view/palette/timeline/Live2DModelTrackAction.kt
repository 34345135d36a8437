/*
 * Applies lip sync to the track through TrackEditUtils.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.ui.event.ActionEventWrapper

class Live2DModelTrackAction(private val track: ICMvTrack_Source) :
    Function1<ActionEventWrapper, Unit> {
    override fun invoke(event: ActionEventWrapper) {
        // The cast throws ClassCastException for any track that is not a
        // CMvTrack_Live2DModel_Source, so this action only works on model tracks.
        TrackEditUtils
            .applyLipSync(this.track as CMvTrack_Live2DModel_Source)
    }
}
