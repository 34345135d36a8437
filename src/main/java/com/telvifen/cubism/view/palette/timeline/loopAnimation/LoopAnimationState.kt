package com.telvifen.cubism.view.palette.timeline.loopAnimation

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState

/**
 * Display of the loop before frame 0 (minus scroll with the loop edit assist): drawn again after
 * the keys or the selection changed.
 */
object LoopAnimationState {
    fun refresh() {
        // With no scene open, nothing is drawn.
        val scene = TimelineState.currentSceneSource() ?: return
        // Redraws only while the area before frame 0 is shown.
        if (MinusScrollSettings.isShowMinusScroll || scene.loopMotionEditAssist) TimelineState.redraw(false)
    }
}
