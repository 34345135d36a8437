/*
 * Edits a colour held by each selected object itself through a colour button. It writes the colour
 * with setContent inside a begin/change event pair and then runs FloatColorUpdateAction.
 * updateWidget shows the first object's colour.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.type.CColor
import com.telvifen.type.CFloatColor
import com.telvifen.ui.control.CColorChooserButton

/**
 * 色の編集UI of an object's colour (not of a keyform): a colour button; a colour chosen is set to
 * every selected object. Without [isUseAlpha] the alpha stays as it was.
 */
open class CFloatColorSelectableForObjectUiFactory(
    private val isUseAlpha: Boolean,
    private val defaultColor: CFloatColor?,
) : AInspectableUiFactory<AFloatColorSelectableForObject>() {

    private val button = CColorChooserButton()
    private var showing = false

    override val widget = button

    init {
        button.setOnColorChanged { e ->
            if (showing) return@setOnColorChanged
            val c = button.color
            inspector.fireBeginEditEventOfInspectableObject(e.adjustmentPhase)
            for (v in values) {
                // Without alpha, each object keeps its own: choosing (1, 0, 0, 0.5) for an object
                // with alpha 0.8 stores (1, 0, 0, 0.8).
                val a = if (isUseAlpha) c.a else v.getContent().a
                v.setContent(CFloatColor(c.r, c.g, c.b, a))
            }
            inspector.fireChangeEventOfInspectableObject(e.adjustmentPhase)
            FloatColorUpdateAction(this).invoke()
        }
    }

    override fun updateWidget() {
        // With no selected object the default colour is shown; with no default either, the widget
        // is left as it is.
        val c = values.firstOrNull()?.getContent() ?: defaultColor ?: return
        showing = true
        try {
            button.color = CColor(c.r, c.g, c.b, c.a)
        } finally {
            showing = false
        }
        button.isEnabled = inspector.isEnabled && inspector.isEditable && values.none { it.isLockByEditMode }
    }
}
