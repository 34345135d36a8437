package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.ValueEditor
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.converter.DisplayConverter

/**
 * Property-specific morph editor that converts between display percentage and raw value,
 * and reads/writes using the delegate editor's float properties.
 *
 * @property editor Underlying property editor responsible for actual keyform read/write.
 */
class PropertyMorphTargetEditor(private val editor: ValueEditor) : MorphTargetEditor(editor) {
    /**
     * Whether edits copy the value from the morph source form.
     */
    private val enabled = true

    /**
     * Gets the original property editor being wrapped.
     *
     * @return The underlying [ValueEditor] instance.
     */
    override fun getDelegate(): ValueEditor = editor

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
    override fun readForm(form: ACForm): Float = editor.getPropertyValue(form)

    /**
     * Writes a raw value (after percentage convert) to the given keyform.
     *
     * @param form Keyform snapshot
     * @param num Raw value to write
     */
    override fun writeForm(form: ACForm, num: Float) = editor.setPropertyValue(form, num)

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
