/*
 * Edits ACForm.opacity directly on the current keyform, so no point lookup can fail. Clamping
 * happens only in setValue, on the display value against min() and max(), while setPropertyValue
 * writes whatever it is given. getValue reads calculatedForm instead of the keyform.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.converter.DisplayConverter
import unnamed.EditLockPolicy

/**
 * 不透明度: edits the opacity of the current keyform, shown in percent (0 to 100).
 */
class ValueEditor : EditLockPolicy {

    fun getPropertyValue(form: ACForm): Float = form.opacity

    fun setPropertyValue(form: ACForm, value: Float) {
        form.opacity = value
    }

    /**
     * Null only when the object has no current keyform.
     */
    override fun getCurrentKeyformValue(obj: ACParameterControllable): Float? = obj.currentKeyform?.let { getPropertyValue(it) }

    override fun setValue(obj: ACParameterControllable, isRelative: Boolean, relativeValue: Float, newValue: Float, pack: CECompletePack) {
        // Without a keyform nothing is changed or notified.
        val form = obj.currentKeyform ?: return
        // With isRelative, relativeValue is added to the current display value; otherwise newValue
        // is taken as given. For example, 90 plus 20 becomes 110 and is clamped to 100.
        val display = if (isRelative) toDisplayValue(getPropertyValue(form)) + relativeValue else newValue
        setPropertyValue(form, DisplayConverter.toRawValue(display.coerceIn(min(), max())))
        obj.source.onModified()
        obj.model.parameterSet.setUpdated()
        pack.repaintCanvas()
    }

    override fun getValue(obj: ACParameterControllable, model: CModel): Float = getPropertyValue(obj.calculatedForm)

    override fun isExtraEditLimited(obj: ACParameterControllable, pack: CECompletePack): Boolean = false

    override fun toDisplayValue(value: Float): Float = DisplayConverter.toPercent(value)

    override fun min(): Float = 0f

    override fun max(): Float = 100f

    override fun suffix(): String = "%"
}
