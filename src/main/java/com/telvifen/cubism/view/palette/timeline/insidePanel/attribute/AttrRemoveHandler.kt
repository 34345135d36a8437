/*
 * Action handler that removes one attribute from the form-edit effect of its Live2D model source
 * track, then redraws the timeline.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_FormEdit
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.TrackEditHelper
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineManager
import com.telvifen.ui.event.ActionEventWrapper

class AttrRemoveHandler(private val attr: ICMvAttr) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        // The removal runs between deleteTrack and endEdit. The cast below throws if the track is
        // not a CMvTrack_Live2DModel_Source.
        TrackEditHelper.deleteTrack(attr.track, true)
        (attr.track as CMvTrack_Live2DModel_Source).effectManager
            .getEffect(CMvEffect_FormEdit.getEffectId()).removeAttr(attr)
        TrackEditHelper.endEdit()

        //タイムラインの再描画。
        TimelineManager.getController().refresh()
        TimelineManager.repaintAll()
    }
}
