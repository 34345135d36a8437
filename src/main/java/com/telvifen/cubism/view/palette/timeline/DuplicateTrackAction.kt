/*
 * Duplicates a track through a CopyParam in DUPLICATE mode and adds the copy under the original's
 * parent at position 0, then sets the controller's scene instance again.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.core.CopyParam
import com.telvifen.ui.event.ActionEventWrapper

class DuplicateTrackAction(
    private val handler: TimelineMouseHandler,
    private val track: ICMvTrack_Source,
) : Function1<ActionEventWrapper, Unit> {
    override fun invoke(event: ActionEventWrapper) {
        val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE, false)
        // A null result from runWithPostProcess ends the action before any track is added or the
        // scene instance is set.
        val copiedTrack: ICMvTrack_Source = copyParam.runWithPostProcess<ICMvTrack_Source?>(
            TrackCopySupplier(this.track, copyParam)
        ) ?: return
        // A copied model track needs its form animations bound to the new track.
        (copiedTrack as? CMvTrack_Live2DModel_Source)?.let { modelTrack ->
            modelTrack.formAnimationSet?.setup(copiedTrack as CMvTrack_Live2DModel_Source)
        }

        // Position 0 puts the copy first among the parent's children; the !! requires the original
        // to have a parent.
        this.handler.controller.addTrack(this.track.parent!!, copiedTrack, 0, true)
        // The !! requires TimelineState to hold a scene instance when the action runs.
        this.handler.controller.setSceneInstance(
            TimelineState.sceneInstance!!,
            true
        )
    }
}
