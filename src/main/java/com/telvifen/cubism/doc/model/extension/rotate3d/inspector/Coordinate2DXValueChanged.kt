/*
 * A no-argument callback that passes its stored X value to the factory's onXValueChanged when
 * invoked.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d.inspector

import com.telvifen.ui.event.DefaultedValue

class Coordinate2DXValueChanged(private val entry: Coordinate2DUiFactory, private val xValue: DefaultedValue<Float>) :
    () -> Unit {
    override fun invoke() {
        entry.onXValueChanged(xValue)
    }
}
