package com.telvifen.cubism.view.palette.timeline.Utils

/**
 * Moves the current frame with a drag over the keys (the scene follows the mouse).
 */
object FrameSeeker {
    fun seek(frame: Int) {
        // A drag that stays on one frame sets it only once.
        if (frame == TimelineState.currentFrame) return
        TimelineState.setCurrentFrame(frame)
    }
}
