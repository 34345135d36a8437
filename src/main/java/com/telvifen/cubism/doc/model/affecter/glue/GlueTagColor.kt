/*
 * Returns the theme color keyed CubismCommon.glueTag, or ColorUtils' default when it is missing.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.ui.FlatLaF.ColorUtils
import java.awt.Color

private class GlueTagColor : (() -> Color) {
    override fun invoke(): Color = ColorUtils.getColor("CubismCommon.glueTag") ?: ColorUtils.defaultColor()
}
