/*
 * Returns the theme color keyed CubismCommon.glueLineAtoB, or ColorUtils' default color when the
 * lookup gives null.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.ui.FlatLaF.ColorUtils
import java.awt.Color

private class GlueLineAtoBColor : () -> Color {
    override fun invoke(): Color {
        val color1 = ColorUtils.getColor("CubismCommon.glueLineAtoB")
        return color1 ?: ColorUtils.defaultColor()
    }
}
