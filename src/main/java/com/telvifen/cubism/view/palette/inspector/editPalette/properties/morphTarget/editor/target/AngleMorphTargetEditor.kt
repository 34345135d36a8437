package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.view.palette.inspector.editPalette.RotationDeformer_wrapperForInspector

/**
 * Keyform editor for rotation angle.
 * Delegates read/write to [RotationDeformer_wrapperForInspector.AngleEditor] and does not apply additional display conversion.
 *
 * @property normalEditor Underlying angle editor that performs the actual read/write on keyform.
 */
class AngleMorphTargetEditor(private val normalEditor: RotationDeformer_wrapperForInspector.AngleEditor) :
    MorphTargetEditor(normalEditor) {
    /**
     * Whether edits copy the value from the morph source form.
     */
    private val enabled = true

    /**
     * Gets the original property editor being wrapped.
     *
     * @return The underlying angle editor instance.
     */
    override fun getDelegate(): RotationDeformer_wrapperForInspector.AngleEditor = normalEditor

    /**
     * Whether edits copy the value from the morph source form.
     *
     * @return True if enabled, false otherwise.
     */
    override fun isEnabled(): Boolean = enabled

    /**
     * Reads the raw angle from the given keyform.
     *
     * @param form Keyform snapshot
     *
     * @return Angle represented by the keyform
     */
    override fun readForm(form: ACForm): Float = normalEditor.getAngle_exe(form)

    /**
     * Writes the raw angle to the given keyform.
     *
     * @param form Keyform snapshot
     * @param num Angle to write
     */
    override fun writeForm(form: ACForm, num: Float) = normalEditor.setAngle_exe(form, num)
}
