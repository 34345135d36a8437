package com.telvifen.cubism.view.palette.parameter.ui

import com.telvifen.type.CColor

/**
 * The colours of a parameter row (see [ColorChoice]).
 */
object ParameterItem {
    /**
     * Wraps the line colour of [ColorChoice] in a new [CColor] on each call.
     */
    fun lineColor(): CColor = CColor(ColorChoice.lineColor)

    fun normalBackground(): CColor = ColorChoice.panelBackground

    fun selectedBackground(): CColor = ColorChoice.selectionBackground()

    /** The background of a row with the visibility colour [color]. */
    fun uiColor(color: CColor?): CColor = ColorChoice.colorFor(color)
}
