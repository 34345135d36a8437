/*
 * Applies a chosen label colour type to the tooltip controller's palette view. Any type other than
 * CUSTOM is applied with a null colour.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.doc.model.CLabelColorType
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.type.CColor
import com.telvifen.ui.window.colorChooser.CColorChooser
import app.text.Messages

class ParamTooltipColorHandler(
    private val group: CParameterGroup?,
    private val controller: ParamTooltipController
) : Function1<CLabelColorType, Unit> {

    override fun invoke(p1: CLabelColorType) {
        var p1 = p1
        var color: CColor? = null

        // For CUSTOM, a modal chooser without alpha opens. It starts from the group's customized
        // colour, or from a fixed default when the group or that colour is missing.
        if (p1 == CLabelColorType.CUSTOM) {
            if (group != null) {
                val labelColor = group.labelColor
                color = labelColor?.customizedColor
            }
            if (color == null) {
                color = CColor(0xFFFFFFFF)
            }

            color = CColorChooser.showModalColorDialog(
                null,
                color,
                Messages.instance.translate("CUB3-3088"),
                useAlpha = false
            )

            // A null result means the dialog gave no colour, so nothing is applied.
            if (color == null) {
                return
            }
            p1 = CLabelColorType.CUSTOM
        }

        controller.paletteView.applyLabelColor(p1, color)
    }
}
