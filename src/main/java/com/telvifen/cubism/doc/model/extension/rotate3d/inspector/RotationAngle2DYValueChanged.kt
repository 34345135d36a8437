/*
 * A no-argument callback that passes its stored Y value to the angle factory's onYValueChanged
 * when invoked.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d.inspector

import com.telvifen.ui.event.DefaultedValue

class RotationAngle2DYValueChanged(private val entry: RotationAngle2DUiFactory, private val yValue: DefaultedValue<Float>) :
    () -> Unit {
    override fun invoke() {
        entry.onYValueChanged(yValue)
    }
}
