/*
 * Keeps a setting source's normalized position maximum and a slider's minimum in step when a new
 * minimum arrives, storing the maximum as the minimum's negation.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.ui.control.CSlidableInt
import com.telvifen.ui.event.DefaultedValue

internal class MinValueListener(
    private val source: CPhysicsSettingsSource,
    private val slider: CSlidableInt,
) : (DefaultedValue<Int>) -> kotlin.Unit {
    override fun invoke(p1: DefaultedValue<Int>) {
        onMinChanged(p1)
    }

    fun onMinChanged(value: DefaultedValue<Int>) {
        val newMin = value.getNewValue()
        // The update is skipped when the maximum already mirrors the new minimum, e.g. a maximum
        // of 10.0 (or 10.7, since toInt truncates) and a new minimum of -10. Otherwise the slider
        // value is raised to the new minimum when it lies below it.
        if (newMin != (this.source.normalizedPositionValueMax.toInt() * -1)) {
            this.source.normalizedPositionValueMax = -newMin.toDouble()
            this.slider.min = newMin
            if (this.slider.value < this.slider.min) {
                this.slider.value = this.slider.min
            }
        }
    }
}
