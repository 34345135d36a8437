package com.telvifen.cubism.doc.animation.ui

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.window.CWindow
import com.telvifen.util.UiThreads

/**
 * Brings the timeline of a window in step with the track tree of its scene after a track was moved
 * (and after that move is undone or redone): the scene is built again for the canvas and the track
 * rows are laid out again in the new order.
 */
object MotionSyncPresetDialog {
    fun show(window: CWindow) {
        val palette = TimelineState.palette
        // Only the timeline palette shown in this window is rebuilt; other windows are left alone.
        if (palette.window !== window) return
        palette.sceneView?.resetSceneInstance()
        // Deferred to the UI thread, so the rows are laid out after the scene instance has been
        // reset.
        UiThreads.instance.invokeLater { palette.rebuild(scroll = false, tracks = true) }
    }
}
