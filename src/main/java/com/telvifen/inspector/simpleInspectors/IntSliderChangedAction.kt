/*
 * Zero-argument callback that, when invoked, forwards the slider value it captured to the int
 * inspector's sliderChanged.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.ui.event.DefaultedValue

internal class IntSliderChangedAction(private val inspector: CInspector_Int, private val sliderEvent:DefaultedValue<Int>) : () -> Unit
{
    override fun invoke() {
        invokeSliderChanged()
    }

    fun invokeSliderChanged()
    {
        inspector.sliderChanged(sliderEvent)
    }

}
