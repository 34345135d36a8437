package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.context.guiEntity.GButtonEntity
import com.telvifen.type.CColor

/** Puts a picked colour into a canvas button. */
object ButtonColorApplier {
    /** Sets the colour [model] of [entity] to [color]. */
    fun apply(entity: GButtonEntity, model: ColorModel, color: CColor) {
        // Sets only the chosen colour; the entity's other colours stay as they are.
        when (model) {
            ColorModel.BACKGROUND -> entity.normalBackgroundColor = color
            ColorModel.HOVER_BACKGROUND -> entity.hoverBackgroundColor = color
            ColorModel.LINE -> entity.lineColor = color
        }
    }
}
