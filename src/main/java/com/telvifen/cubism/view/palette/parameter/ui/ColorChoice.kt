package com.telvifen.cubism.view.palette.parameter.ui

import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import java.awt.Color

/**
 * パラメータ行の配色: the colours of the parameter rows on the current theme. A visibility colour
 * (a group's colour with its alpha) is shown over the panel background.
 */
object ColorChoice {
    /**
     * Every colour is read from the theme on each call, so a theme change shows at once.
     */
    val instance get() = this

    /** The background of the panels of the rows. */
    val panelBackground: CColor
        get() = CColor(FlatLaFCommon.theme.panelBackground())

    /** The line of a parameter's range (and of the keys on it). */
    val lineColor: Color
        get() = ColorUtils.blend(FlatLaFCommon.theme.panelBackground(), FlatLaFCommon.theme.labelForeground(), 0.55f)

    /** [color] (with its alpha) over the panel background, opaque. */
    fun colorFor(color: CColor?): CColor {
        val base = FlatLaFCommon.theme.panelBackground()
        // Null gives the plain panel background.
        if (color == null) return CColor(base)
        val c = color.jColor
        // Alpha 0..255 becomes the blend weight, e.g. alpha 128 weighs the colour about 0.5 over
        // the background.
        return CColor(ColorUtils.blend(base, Color(c.red, c.green, c.blue), c.alpha / 255f))
    }

    /**
     * toCColor, visibilityColor and toBackgroundColor all return colorFor's result.
     */
    fun toCColor(color: CColor?): CColor = colorFor(color)

    /** The background of a row of a parameter or group with the visibility colour [color]. */
    fun visibilityColor(color: CColor?): CColor = colorFor(color)

    fun toBackgroundColor(color: CColor?): CColor = colorFor(color)

    /** The dotted grid lines drawn over the rows. */
    fun gridLine(): Color = ColorUtils.blend(FlatLaFCommon.theme.panelBackground(), FlatLaFCommon.theme.labelForeground(), 0.25f)

    /** The background of the spacers between rows. */
    fun spacerBackground(): CColor =
        CColor(ColorUtils.blend(FlatLaFCommon.theme.panelBackground(), FlatLaFCommon.theme.labelForeground(), 0.08f))

    /** The background of a selected row. */
    fun selectionBackground(): CColor = CColor(FlatLaFCommon.theme.highlightBackground())
}
