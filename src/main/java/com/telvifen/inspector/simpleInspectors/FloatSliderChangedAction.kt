/*
 * Deferred no-argument action that, when run, passes its stored slider value to the float
 * inspector's sliderChanged.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.ui.event.DefaultedValue

internal class FloatSliderChangedAction(private val inspector: CInspector_Float, private val sliderEvent:DefaultedValue<Float>) : () -> Unit
{
    override fun invoke() {
        invokeSliderChanged()
    }

    fun invokeSliderChanged()
    {
        inspector.sliderChanged(sliderEvent)
    }

}
