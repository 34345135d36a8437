/*
 * Shows the eraser brush size in the inspector, reading and writing the shared IBrushSetting and
 * calling onRepaint after every change.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.meshEditor

import com.telvifen.cubism.view.palette.tool.toolMode.IBrushSetting
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.InspectableClass

@InspectableClass
class Inspector_MeshEdit_Eraser(
        private val setting: IBrushSetting,
        private val onRepaint: () -> Unit
) {

    /**
     * Limited to 0.1–10000 px, with a slider step of 1 and one decimal place.
     */
    @FloatDef(min = 0.1f, max = 10000f, name = "##CUBI-0273", order = 100,
            sliderStep = 1f, decimalPlace = 1, suffix = "px")
    var brushSize: Float
        get() = setting.brushSize
        set(value) {
            setting.brushSize = value
            onRepaint()
        }
}
