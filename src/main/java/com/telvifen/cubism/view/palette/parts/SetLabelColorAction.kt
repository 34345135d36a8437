/*
 * Applies a label color type to every listed source inside one edit. For the custom type it first
 * asks for a color in a modal chooser, and it stops if none is chosen. The edit mode's endEdit
 * then receives a palette refresh action, but only when a tree table view exists.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CLabelColorType
import com.telvifen.type.CColor
import com.telvifen.ui.window.colorChooser.CColorChooser
import app.text.Messages

internal class SetLabelColorAction(
    private val parts: List<ACParameterControllableSource>,
    private val handler: PartsPaletteMouseHandler
) : (CLabelColorType) -> Unit {
    override fun invoke(labelColorType: CLabelColorType) {
        var customColor: CColor? = null
        if (labelColorType == CLabelColorType.CUSTOM) {
            // With an empty list, or with no customized color on the first part, the chooser
            // starts from the fallback CColor value.
            val firstPart = parts.firstOrNull()
            var firstColor = firstPart?.let { part ->
                part.labelColor.customizedColor
            } ?: CColor(0xffffffffL)
            val selectedColor = CColorChooser.showModalColorDialog(
                null,
                firstColor,
                Messages.translate("CUB3-3088"),
                null,
                false
            )
            // Cancelling the dialog gives a null result, which returns before any edit begins and
            // leaves every part unchanged.
            customColor = selectedColor ?: return
        }

        val document = handler.host.modelingDocument
        val editMode = document?.getCurrentEditMode()
        // With no document or no edit mode, edit stays null and is passed to each part as null.
        val edit = editMode?.beginEdit(Messages.translate("CUB3-3088"))

        for (part in parts) {
            part.handler.setInternalColorDirectly(labelColorType, customColor, edit)
        }

        if (editMode != null) {
            editMode.endEdit(
                false,
                handler.host.treeTableView?.let { RefreshPaletteAction(it) }
            )
        }
    }
}
