/*
 * Confirm handler for the custom range slider. It stores the slider's value as the minus-scroll
 * custom range, clears the palette's pending flag and returns true.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.loopAnimation.MinusScrollSettings
import com.telvifen.ui.control.CSlidableInt

internal class OnValueConfirmed(
    private val slider: CSlidableInt,
    private val palette: InternalCtrl_TimelinePalette
) : () -> Boolean {

    override fun invoke(): Boolean {
        return whenOnValueConfirmed()
    }

    private fun whenOnValueConfirmed(): Boolean {
        MinusScrollSettings.setMinusScrollCustomRange(slider.value)
        // OnCustomRangeSelected reads this flag after the dialog to decide whether to keep the
        // custom mode.
        palette.setPending(false)
        return true
    }
}
