/*
 * Derives a drag phase by comparing a widget's adjusting flag with the one stored by the previous
 * call; the object form only forwards to the top-level function.
 */
package com.telvifen.ui.event

import com.telvifen.ui.CWidget

fun resolveAdjustingState(widget: CWidget, adjusting: Boolean): AdjustmentPhase {
    // With no stored value yet, the previous state counts as false, so a first call with true
    // gives START_ADJUSTING.
    val lastAdjusting = widget.getOptionOrAdd("##LAST_ADJUSTING_STATE##") { false } as Boolean
    widget.setOption("##LAST_ADJUSTING_STATE##", adjusting)
    return when {
        lastAdjusting && adjusting -> AdjustmentPhase.ADJUSTING
        lastAdjusting -> AdjustmentPhase.END_ADJUSTING
        adjusting -> AdjustmentPhase.START_ADJUSTING
        else -> AdjustmentPhase.UPDATED_DIRECTLY
    }
}

/**
 * The same phase lookup in call form, for callers that name the holder.
 */
object AdjustingState {
    @JvmStatic
    fun resolveAdjustingState(widget: CWidget, adjusting: Boolean): AdjustmentPhase =
        com.telvifen.ui.event.resolveAdjustingState(widget, adjusting)
}
