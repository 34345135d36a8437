package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.ui.control.CSlidableFloat

/**
 * Helpers of the value fields of the rows.
 */
object TimelineGuiUtils {
    /** Shows [value] in [slider] (unless the user edits it). */
    fun setSliderValue(slider: CSlidableFloat, value: Float) = TimelineUtils.updateSlidable(slider, value)

    /** The rows and the scene show the values again after a value field changed. */
    fun refreshGui() = TimelineState.refresh()
}
