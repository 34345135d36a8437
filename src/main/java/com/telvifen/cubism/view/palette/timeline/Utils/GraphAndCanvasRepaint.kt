package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.view.context.CEViewContext_SceneView
import jp.lanlanex.ui.event.UiEvent

/**
 * The event is ignored and may be null.
 */
internal object GraphAndCanvasRepaint : Function1<UiEvent?, Unit> {
  override fun invoke(it: UiEvent?) {
    // Same steps as GraphEditEndRepaint: refresh panels, then the graph editor, then repaint any
    // scene canvas.
    TimelineState.refreshPanels(false, false, false, true)
    TimelineState.editor.graphEditor.updateGraphEditor()
    val vc = TimelineState.host.currentViewContext as? CEViewContext_SceneView
    vc?.repaintCanvas()
  }
}
