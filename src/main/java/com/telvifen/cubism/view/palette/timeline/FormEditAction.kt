package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.FormAnimationDialogResult
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackRowPanel
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that opens the form animation view of the model track, as the button of its row does.
 */
class FormEditAction(private val source: CMvTrack_Live2DModel_Source) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        // Nothing happens when the track has no row shown or its row is not a TrackRowPanel.
        val row = TimelineState.palette.findRowPanel(source) as? TrackRowPanel ?: return
        FormAnimationDialogResult(source, row).invoke(event)
    }
}
