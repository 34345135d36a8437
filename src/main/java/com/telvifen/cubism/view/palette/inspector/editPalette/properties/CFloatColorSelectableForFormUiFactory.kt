/*
 * Edits a keyform colour of the selected objects through a colour button. A chosen colour is set
 * on each object inside a begin/change event pair, and the model instances are rebuilt from the
 * first object's model. updateWidget shows the first object's keyform colour, or its calculated
 * colour when there is none.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.InspectorFactory
import com.telvifen.type.CColor
import com.telvifen.ui.control.CColorChooserButton

/**
 * キーフォームの色の編集UI: a colour button showing the colour of the current keyform (of the
 * first selected object); a colour chosen is set to every selected object.
 */
open class CFloatColorSelectableForFormUiFactory : AInspectableUiFactory<AFloatColorSelectableForForm>() {

    private val button = CColorChooserButton()
    /**
     * Guards the colour listener while updateWidget sets the button.
     */
    private var showing = false

    override val widget = button

    override val isFormAnimationLockSupported: Boolean = true

    init {
        button.setOnColorChanged { e ->
            if (showing) return@setOnColorChanged
            val c = button.color
            inspector.fireBeginEditEventOfInspectableObject(e.adjustmentPhase)
            for (v in values) v.setColor(c.r, c.g, c.b, c.a, false)
            values.firstOrNull()?.wrap?.model?.source?.updateModelInstances()
            inspector.fireChangeEventOfInspectableObject(e.adjustmentPhase)
            UpdateWidgetAndRepaintAction(this).invoke()
        }
    }

    override fun updateWidget() {
        val first = values.firstOrNull() ?: return
        val c = first.getCurrentColor() ?: first.getCalculateColor()
        showing = true
        try {
            if (c != null) button.color = CColor(c.r, c.g, c.b, c.a)
        } finally {
            showing = false
        }
        val locked = inspector.formAnimationLock && InspectorFactory.isValidating()
        // The button is disabled while the form animation lock applies during validation. It is
        // also disabled when any object is locked by the edit mode, or when an object has no
        // current keyform colour and no editable morph target.
        button.isEnabled = inspector.isEnabled && inspector.isEditable && !locked &&
            values.none { it.isLockByEditMode || it.getCurrentColor() == null && !it.wrap.isMorphTargetEditable }
    }

}
