/*
 * Returns the theme color keyed CubismCommon.gluePointA, or ColorUtils' default color when it is
 * missing.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.ui.FlatLaF.ColorUtils
import java.awt.Color

private class GluePointAColor : (() -> Color) {
    override fun invoke(): Color = ColorUtils.getColor("CubismCommon.gluePointA") ?: ColorUtils.defaultColor()
}
