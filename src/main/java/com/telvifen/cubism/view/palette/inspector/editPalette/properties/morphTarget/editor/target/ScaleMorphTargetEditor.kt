package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.view.palette.inspector.editPalette.RotationDeformer_wrapperForInspector
import com.telvifen.util.MathUtil

/**
 * Keyform editor for scale values.
 * Displays scale as percent and clamps the raw value to the [0.0001, 100.0] range.
 *
 * @property normalEditor Underlying scale editor responsible for actual keyform read/write.
 */
class ScaleMorphTargetEditor(private val normalEditor: RotationDeformer_wrapperForInspector.ScaleEditor) :
    MorphTargetEditor(normalEditor) {
    /**
     * Whether edits copy the value from the morph source form.
     */
    private val enabled = true

    /**
     * Gets the original property editor being wrapped.
     *
     * @return The underlying scale editor instance.
     */
    override fun getDelegate(): RotationDeformer_wrapperForInspector.ScaleEditor = normalEditor

    /**
     * Whether edits copy the value from the morph source form.
     *
     * @return True if enabled, false otherwise.
     */
    override fun isEnabled(): Boolean = enabled

    /**
     * Reads raw scale value from the given keyform.
     *
     * @param form Keyform snapshot
     *
     * @return Scale factor represented by the keyform
     */
    override fun readForm(form: ACForm): Float = normalEditor.getScale_exe(form)

    /**
     * Writes raw scale value to the given keyform.
     *
     * @param form Keyform snapshot
     * @param num Scale factor to write
     */
    override fun writeForm(form: ACForm, num: Float) = normalEditor.setScale_exe(form, num)

    /**
     * Converts display-space scale (percent) to raw-space scale.
     *
     * @param f Display-space scale
     *
     * @return Raw-space scale factor
     */
    override fun toRawValue(f: Float): Float = MathUtil.clamp(f * 0.01f, 0.0001f, 100.0f)

    /**
     * Inverse of toRawValue within its clamp: a raw 1.5 shows as 150, while a display 0 is stored
     * as 0.0001 and reads back as 0.01.
     */
    override fun toDisplayValue(value: Float): Float = 100.0f * value
}
