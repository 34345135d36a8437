/*
 * Callable action that deletes a track, removes each given attribute from its track's effect, then
 * ends the edit and reloads the timeline.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.TrackEditHelper
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.event.ActionEventWrapper

internal class RemoveAttrsAction(private val attrs: List<ICMvAttr>) : (ActionEventWrapper) -> Unit {
    fun removeAttrs(event: ActionEventWrapper) {
        // Only the first attribute's track is passed here. An empty list makes first() throw
        // NoSuchElementException.
        TrackEditHelper.deleteTrack(attrs.first().track, true)
        for (attr in attrs) {
            // Each attribute's track must be non-null and a CMvTrack_Live2DModel_Source with a
            // non-null formEditEffect. Otherwise the !! or the cast throws.
            attr.track!!.let {
                var movieEffect =  (it as CMvTrack_Live2DModel_Source). formEditEffect!!
                movieEffect.removeAttr(attr)
            }
        }

        // endEdit runs after every removal, and the timeline reload and refresh come after that.
        TrackEditHelper.endEdit()
        TimelineState.timeline().reload()
        TimelineState.refresh()

    }

    /**
     * Lets an instance be passed wherever an (ActionEventWrapper) -> Unit handler is expected.
     */
    override fun invoke(event: ActionEventWrapper) {
        removeAttrs(event)
    }
}
