/*
 * On a UI event, runs the undo command through TimelineState, refreshes timeline state, then
 * repaints the canvas if the current view is a scene view.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.view.context.CEViewContext_SceneView
import jp.lanlanex.ui.event.UiEvent

internal object UndoRepaintListener : Function1<UiEvent, Unit> {
  override fun invoke(it: UiEvent) {
    TimelineState.execute(TimelineCommand.UNDO_EXECUTE)
    TimelineState.refreshState()
    val vc = TimelineState.host.currentViewContext as? CEViewContext_SceneView
    vc?.repaintCanvas()
  }
}
