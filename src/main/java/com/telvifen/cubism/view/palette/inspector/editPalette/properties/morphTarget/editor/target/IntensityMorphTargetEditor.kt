package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.view.palette.inspector.editPalette.Glue_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.converter.DisplayConverter

/**
 * Keyform editor for "intensity" values (percentage display).
 * Writes the keyform using intensity, and converts values between display percentage and raw value.
 *
 * @property normalEditor Underlying intensity editor responsible for actual keyform read/write.
 */
class IntensityMorphTargetEditor(private val normalEditor: Glue_wrapperForInspector.IntensityEditor) :
    MorphTargetEditor(normalEditor) {
    /**
     * Whether edits copy the value from the morph source form.
     */
    private val enabled = true

    /**
     * Gets the original property editor being wrapped.
     *
     * @return The underlying intensity editor instance.
     */
    override fun getDelegate(): Glue_wrapperForInspector.IntensityEditor = normalEditor

    /**
     * Whether edits copy the value from the morph source form.
     *
     * @return True if enabled, false otherwise.
     */
    override fun isEnabled(): Boolean = enabled

    /**
     * Reads the raw value from the given keyform (before percentage conversion).
     *
     * @param form Keyform snapshot
     *
     * @return Raw value represented by the keyform
     */
    override fun readForm(form: ACForm): Float = normalEditor.getIntensity_exe(form)

    /**
     * Writes a raw value (after percentage convert) to the given keyform.
     *
     * @param form Keyform snapshot
     * @param num Raw value to write
     */
    override fun writeForm(form: ACForm, num: Float) = normalEditor.setIntensity_exe(form, num)

    /**
     * Converts display percentage to raw value.
     *
     * @param f Display percentage
     *
     * @return Raw value used internally
     */
    override fun toRawValue(f: Float): Float = DisplayConverter.toRawValue(f)

    /**
     * Converts raw value to display percentage.
     *
     * @param value Raw value
     *
     * @return Percentage
     */
    override fun toDisplayValue(value: Float): Float = DisplayConverter.toPercent(value)
}
