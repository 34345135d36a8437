package com.telvifen.cubism.view.context.action

import com.telvifen.inspector.FloatDef
import kotlin.math.ceil

/** How a stroke mesh is built along the drawn line: its width and the spacing of its points. */
class LineMeshSetting {
    /** Width of the mesh at weight 1, in canvas pixels. */
    @FloatDef(min = 1f, max = 1000f, decimalPlace = 1, name = "#-#Width", suffix = "px")
    var width: Float = 40f

    /** Distance between the point pairs along the line, in canvas pixels. */
    @FloatDef(min = 1f, max = 1000f, decimalPlace = 1, name = "#-#Mesh step", suffix = "px")
    var meshStepPixel: Float = 20f

    /**
     * Example: length 50 with step 20 gives ceil(2.5) = 3. Length 0 still gives 1, and a step
     * below 1 is taken as 1.
     */
    companion object {
        /** How many steps of [step] pixels a line of [length] pixels takes (at least one). */
        fun divisionCount(length: Float, step: Float): Int = maxOf(1, ceil(length / maxOf(step, 1f)).toInt())
    }
}
