/*
 * Drag-end callback that clears the timeline's freeze-drag state by passing null.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineManager
import com.telvifen.ui.event.DragGesture

internal object FreezeDragEndHandler : (DragGesture) -> Unit {
    override fun invoke(p1: DragGesture) {
        TimelineManager.applyFreezeDragState(null)
    }
}
