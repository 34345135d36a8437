/*
 * Builds a popup holding a labelled slider that edits TimelineState.scale, the timeline's
 * horizontal zoom, within 1 to 40. Moving the slider stores the new scale and redraws the
 * timeline, and show() reloads the slider from the state before the popup opens.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.AbstractSwingWidget
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.container.CHBox
import app.text.Messages
import java.awt.Dimension
import javax.swing.JPopupMenu

/**
 * Popup of the horizontal zoom of the timeline (pixels per frame).
 */
class TimelinePopup {
    private val popup = JPopupMenu()
    private val slider = CSlidableFloat(TimelineState.scale)

    init {
        slider.min = 1f
        slider.max = 40f
        slider.prefWidth = 80
        // syncTimelineInfo runs while scale still holds the old zoom, and redraw(true) then runs
        // after the new value is stored.
        slider.setOnChanged { e ->
            TimelineState.palette.syncTimelineInfo()
            TimelineState.scale = e.value
            TimelineState.redraw(true)
        }
        val box = CHBox()
        with(box) {
            +CLabel(Messages.identity("Zoom"))
            +slider
        }
        popup.add(box.jComponent)
    }

    val preferredSize: Dimension? get() = popup.preferredSize

    fun show(owner: AbstractSwingWidget, x: Int, y: Int) {
        // The scale can change without this slider, so the slider is set from the state on each
        // show; otherwise it could open showing an old zoom.
        slider.value = TimelineState.scale
        popup.show(owner.swingComponent, x, y)
    }
}
