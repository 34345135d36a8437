/*
 * Gives CFloatColorSelectableForFormUiFactory the screen colour of a selected object. The current
 * keyform, the calculated form and the pre-clamp morphed form each supply their own colour, or
 * null when that form is missing.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.view.palette.inspector.editPalette.ParameterControllable_wrapperForInspector
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.InspectableClass
import com.telvifen.type.CFloatColor

/**
 * スクリーン色 of the current keyform of an object.
 */
@InspectableClass
class CScreenColorSelectable(override val wrap: ParameterControllable_wrapperForInspector) : AFloatColorSelectableForForm(wrap) {
    override fun createInspectableUi(): AInspectableUiFactory<*> = CFloatColorSelectableForFormUiFactory()

    override fun getCurrentColor(): CFloatColor? = currentForm?.screenColor

    override fun getCalculateColor(): CFloatColor? = calculateForm?.screenColor

    override fun getPreClampMorphedColor(): CFloatColor? = preClampMorphedForm?.screenColor

    /**
     * isReset is not used here; setColor_exe is given screenColor as the colour of each form to
     * write into.
     */
    override fun setColor(red: Float, green: Float, blue: Float, alpha: Float, isReset: Boolean): Boolean =
        setColor_exe(red, green, blue, alpha) { it.screenColor }
}
