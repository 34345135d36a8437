/*
 * Repaints the canvas of the current view context only when it is a scene view; any other context
 * is left alone.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.track

import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState

object RepaintSceneView : () -> Unit {

    override fun invoke() {
        val viewContext = TimelineState.getCompletePack().getCurrentViewContext()
        if (viewContext is CEViewContext_SceneView) {
            viewContext.repaintCanvas()
        }
    }
}
