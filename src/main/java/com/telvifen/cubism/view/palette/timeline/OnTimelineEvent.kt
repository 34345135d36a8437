/*
 * Drag-gesture listener that passes the gesture's target to SelectedAttrManager.selectAttribute,
 * ignoring everything else about the gesture.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.Utils.SelectedAttrManager
import com.telvifen.ui.event.DragGesture

    internal object OnTimelineEvent : (DragGesture) -> Unit {
        override fun invoke(dragGesture: DragGesture) {
            SelectedAttrManager.selectAttribute(dragGesture.gestureTarget)
        }
    }
