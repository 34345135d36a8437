/*
 * Callback that repaints the canvas, points the timeline at the current scene view's scene
 * instance when their scene sources differ, then updates the layout.
 */
package com.telvifen.cubism.view.gl.SGFramework.Layout

import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.gl.SGFramework.SGViewWindowManager
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState

internal class SGLayoutHelperAction(private val manager: SGViewWindowManager) : Function0<Unit> {
    override fun invoke() {
        manager.completePack.repaintCanvas()
        val ctx = manager.completePack.currentViewContext
        val viewCtx = ctx as? CEViewContext_SceneView
        // Null for non-scene contexts or an already matching source, so no switch happens.
        val match = viewCtx?.takeIf { it.sceneSource != TimelineState.currentSceneSource() }
        if (match != null) {
            TimelineState.timeline().setSceneInstance(match.sceneInstance, true)
        }
        SGLayoutHelper.LayoutOps.updateLayout(manager)
    }
}
