/*
 * Menu action that asks the mouse handler to update a scene track's source, then refreshes the
 * current timeline state. The source must be a scene track source, or the cast throws.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Scene_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.event.ActionEventWrapper

internal class RefreshSceneAction(
  private val handler: TimelineMouseHandler,
  private val source: ICMvTrack_Source,
) : (ActionEventWrapper) -> Unit {
  override fun invoke(event: ActionEventWrapper) {
    handler.requestSceneUpdate(source as CMvTrack_Scene_Source)
    TimelineState.current().refresh()
  }
}
