/*
 * Edits the 3D rotation centre with two float sliders placed side by side in a horizontal box.
 * Each slider change builds a Coordinate2DXValueChanged or Coordinate2DYValueChanged from this
 * factory and the new value, then invokes it at once. onXValueChanged and onYValueChanged write
 * one value into every selected extension, and updateWidget shows the first extension's centre.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d.inspector

import com.telvifen.cubism.doc.model.extension.rotate3d.CRotate3DExtension
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.InspectableClass
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.event.DefaultedValue

/**
 * 3D 回転の中心（キャンバスの x, y）を編集する欄。選んだすべての拡張に同じ値を入れる。
 */
@InspectableClass
class Coordinate2DUiFactory : AInspectableUiFactory<CRotate3DExtension>() {

    private val xField = CSlidableFloat(0f, -100000f, 100000f, 1, 1f)
    private val yField = CSlidableFloat(0f, -100000f, 100000f, 1, 1f)

    override val widget = CHBox()

    init {
        xField.setOnChanged { Coordinate2DXValueChanged(this, it)() }
        yField.setOnChanged { Coordinate2DYValueChanged(this, it)() }
        widget.apply {
            +xField
            +yField
        }
    }

    fun onXValueChanged(value: DefaultedValue<Float>) {
        // Begin-edit and change events wrap the writes, and both carry the slider's phase.
        inspector.fireBeginEditEventOfInspectableObject(value.phase)
        values.forEach { it.centerX = value.value }
        inspector.fireChangeEventOfInspectableObject(value.phase)
    }

    fun onYValueChanged(value: DefaultedValue<Float>) {
        inspector.fireBeginEditEventOfInspectableObject(value.phase)
        values.forEach { it.centerY = value.value }
        inspector.fireChangeEventOfInspectableObject(value.phase)
    }

    override fun updateWidget() {
        // An empty selection leaves the sliders as they are, and when the selected centres differ
        // only the first one is shown.
        val first = values.firstOrNull() ?: return
        xField.setValue(first.centerX)
        yField.setValue(first.centerY)
    }
}
