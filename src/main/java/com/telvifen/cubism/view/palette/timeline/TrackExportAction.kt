/*
 * Passes the track to ModelTrackReader.exportTrack each time the action fires; the event is
 * ignored.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.io.ModelTrackReader
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.ui.event.ActionEventWrapper

class TrackExportAction(private val track: ICMvTrack_Source) :
    Function1<ActionEventWrapper, Unit> {
    override fun invoke(event: ActionEventWrapper) {
        ModelTrackReader.exportTrack(this.track)
    }
}
