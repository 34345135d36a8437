/*
 * Ignores its event, refreshes the timeline panels, updates the graph editor, then repaints the
 * canvas only when the current view context is a scene view.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.view.context.CEViewContext_SceneView
import jp.lanlanex.ui.event.UiEvent

internal object GraphEditEndRepaint : Function1<UiEvent?, Unit> {
  override fun invoke(it: UiEvent?) {
    TimelineState.refreshPanels(false, false, false, true)
    TimelineState.editor.graphEditor.updateGraphEditor()
    val vc = TimelineState.host.currentViewContext as? CEViewContext_SceneView
    vc?.repaintCanvas()
  }
}
