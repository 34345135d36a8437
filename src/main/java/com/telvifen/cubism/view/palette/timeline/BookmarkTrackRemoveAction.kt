/*
 * Removes this track, by its GUID, from the parameter bookmark carrier track set of its scene
 * source.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.ui.event.ActionEventWrapper

class BookmarkTrackRemoveAction(
    private val track: ICMvTrack_Source,
    private val handler: TimelineMouseHandler,
) : Function1<ActionEventWrapper, Unit> {
    override fun invoke(event: ActionEventWrapper) {
        this.track.sceneSource.parameterBookmarkCarrierTrackSet.removeTrack(this.track.guid)
        // The canvas is repainted after the removal, so it is drawn from the changed track set.
        this.handler.controller.pack.repaintCanvas()
    }
}
