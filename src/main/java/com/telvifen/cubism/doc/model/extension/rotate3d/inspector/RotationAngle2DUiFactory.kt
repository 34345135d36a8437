/*
 * Edits the largest left-right and up-down rotation angles of the selected 3D rotation extensions
 * through two sliders in a horizontal box. A slider change builds a RotationAngle2DXValueChanged
 * or RotationAngle2DYValueChanged with this factory and the value, then invokes it. The on-changed
 * methods copy the value into rotationRangeX or rotationRangeY of each selected extension.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d.inspector

import com.telvifen.cubism.doc.model.extension.rotate3d.CRotate3DExtension
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.InspectableClass
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.event.DefaultedValue

/**
 * 3D 回転の左右・上下の最大の角度（度）を編集する欄。選んだすべての拡張に同じ値を入れる。
 */
@InspectableClass
class RotationAngle2DUiFactory : AInspectableUiFactory<CRotate3DExtension>() {

    private val xField = CSlidableFloat(30f, -90f, 90f, 1, 0.5f)
    private val yField = CSlidableFloat(30f, -90f, 90f, 1, 0.5f)

    override val widget = CHBox()

    init {
        xField.setOnChanged { RotationAngle2DXValueChanged(this, it)() }
        yField.setOnChanged { RotationAngle2DYValueChanged(this, it)() }
        widget.apply {
            +xField
            +yField
        }
    }

    fun onXValueChanged(value: DefaultedValue<Float>) {
        // The same phase goes to begin-edit before the loop and to the change event after it, so
        // the writes to every extension fall between them.
        inspector.fireBeginEditEventOfInspectableObject(value.phase)
        values.forEach { it.rotationRangeX = value.value }
        inspector.fireChangeEventOfInspectableObject(value.phase)
    }

    fun onYValueChanged(value: DefaultedValue<Float>) {
        inspector.fireBeginEditEventOfInspectableObject(value.phase)
        values.forEach { it.rotationRangeY = value.value }
        inspector.fireChangeEventOfInspectableObject(value.phase)
    }

    override fun updateWidget() {
        // With no selection this returns early; otherwise only the first extension's ranges are
        // displayed.
        val first = values.firstOrNull() ?: return
        xField.setValue(first.rotationRangeX)
        yField.setValue(first.rotationRangeY)
    }
}
