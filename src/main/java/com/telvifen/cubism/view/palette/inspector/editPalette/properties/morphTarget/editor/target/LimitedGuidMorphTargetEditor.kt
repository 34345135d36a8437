package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.LimitedEditor
import com.telvifen.type.CArtPathPointGuid
import unnamed.FloatScaler

/**
 * GUID-based keyform target that respects "limited" parameters.
 * Blocks writes when the wrapped editor reports the controllable as limited.
 *
 * @property editor Underlying limited editor that performs the actual keyform read/write.
 */
class LimitedGuidMorphTargetEditor(private val editor: LimitedEditor, guid: CArtPathPointGuid) :
    GuidMorphTargetEditor(editor, guid) {
    /**
     * Whether edits copy the value from the morph source form.
     */
    private val enabled = true

    /**
     * Gets the original property editor being wrapped.
     *
     * @return The underlying [LimitedEditor] instance.
     */
    override fun getDelegate(): LimitedEditor = editor

    /**
     * Whether edits copy the value from the morph source form.
     *
     * @return True if enabled, false otherwise.
     */
    override fun isEnabled(): Boolean = enabled

    /**
     * Reads raw value from the given keyform.
     *
     * @param form Keyform snapshot
     *
     * @return Raw value represented by the form
     */
    override fun readForm(form: ACForm): Float = editor.getLimitedValue(form)

    /**
     * Writes raw value to the given keyform.
     *
     * @param form Keyform snapshot
     * @param num Raw value to write
     */
    override fun writeForm(form: ACForm, num: Float) = editor.setLimitedValue(form, num)

    /**
     * Converts display-space to raw-space.
     *
     * @param f Display-space value
     *
     * @return Raw value
     */
    override fun toRawValue(f: Float): Float = FloatScaler.halveValue(f)

    /**
     * Converts raw-space back to display-space via the limited editor's rule.
     *
     * @param value Raw-space value
     *
     * @return Display-space value
     */
    override fun toDisplayValue(value: Float): Float = editor.toDisplayValue(value)

    /**
     * Writes only if the wrapped editor doesn't report the controllable as limited.
     *
     * @param obj Target controllable
     * @param isRelative Whether to apply as relative delta
     * @param relativeValue Relative delta in display space
     * @param newValue Absolute value in display space
     * @param pack Edit pack context
     */
    override fun setValue(
        obj: ACParameterControllable,
        isRelative: Boolean,
        relativeValue: Float,
        newValue: Float,
        pack: CECompletePack
    ) {
        // A limited controllable ignores the edit completely, in both the morph-copy and the
        // computed-value paths of the base class.
        if (editor.isLimited(obj)) return
        // Everything else follows the base class, so the halved raw value and this editor's
        // display rule meet in computeValue.
        super.setValue(obj, isRelative, relativeValue, newValue, pack)
    }
}
