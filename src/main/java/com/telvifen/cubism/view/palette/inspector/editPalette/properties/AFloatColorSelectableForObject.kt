package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.serialize.DontObfuscate
import com.telvifen.type.CFloatColor

@DontObfuscate
abstract class AFloatColorSelectableForObject(
    // Is show or not Alpha controller
    val isUseAlpha: Boolean,
    val defaultColor: CFloatColor?,
) : AInspectableObject() {
    /**
     * The alpha flag and default color are taken at construction, so changing them later needs a
     * new object.
     */
    public override fun createInspectableUi(): AInspectableUiFactory<*> {
        return CFloatColorSelectableForObjectUiFactory(isUseAlpha, defaultColor)
    }

    // Has non-private getter method for obtaining the current color field/property.
    abstract fun getContent(): CFloatColor

    // Has non-private setter method for modifying the current color field/property.
    abstract fun setContent(c: CFloatColor)

    /**
     * Checks if the color item should be locked by the edit mode.
     *
     * Default implementation always returns `false`.
     * Override this getter method depending on your requirements.
     *
     * @return `true` if editing is locked, otherwise `false`.
     */
    open val isLockByEditMode: Boolean get() = false
}
