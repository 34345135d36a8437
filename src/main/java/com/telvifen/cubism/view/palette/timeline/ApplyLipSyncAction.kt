/*
 * Menu action that runs the timeline's lip-sync step on its track source. The source must be a
 * Live2D model track source, or the cast throws ClassCastException.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.ui.event.ActionEventWrapper

internal class ApplyLipSyncAction(
  private val source: ICMvTrack_Source,
) : (ActionEventWrapper) -> Unit {
  override fun invoke(event: ActionEventWrapper) {
    TimelineUtils.applyLipSync(source as CMvTrack_Live2DModel_Source)
  }
}
