package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.target

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.morphTarget.KeyFormMorphTarget
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.operation.FloatOperation
import unnamed.EditLockPolicy

/**
 * Abstract base for keyform morph targets.
 * Handles reading and writing a single value of a keyform and
 * provides the common editing logic for all targets.
 *
 * @property delegate Original property editor being wrapped.
 */
abstract class MorphTargetEditor(private val delegate: EditLockPolicy) :
    EditLockPolicy {
    /**
     * Combines the value stored in the form with the newly computed value.
     */
    protected val cache: FloatOperation = FloatOperation()

    /**
     * Gets the original property editor being wrapped.
     *
     * @return The underlying [EditLockPolicy] instance.
     */
    protected open fun getDelegate(): EditLockPolicy = delegate

    /**
     * Whether edits copy the value from the morph source form instead of writing the computed value.
     */
    protected abstract fun isEnabled(): Boolean

    /**
     * Reads the raw value from the given keyform.
     *
     * @param form Keyform snapshot
     *
     * @return Raw value represented by the form
     */
    protected abstract fun readForm(form: ACForm): Float

    /**
     * Writes a raw value to the given keyform.
     *
     * @param form Keyform snapshot
     * @param num Raw value to write
     */
    protected abstract fun writeForm(form: ACForm, num: Float)

    /**
     * Converts a display-space value into raw-space value used by the keyform.
     *
     * @param f Display-space value
     *
     * @return Raw-space value
     */
    protected open fun toRawValue(f: Float): Float = f

    /**
     * Converts a raw-space value into display-space value.
     *
     * @param value Raw-space value
     *
     * @return Display-space value
     */
    override fun toDisplayValue(value: Float): Float = value

    /**
     * Computes the final raw value to apply (supports absolute and relative modes, then clamps).
     *
     * @param form Base keyform snapshot
     * @param isRelative Whether to compute a relative update
     * @param relativeValue Relative delta in display space
     * @param newValue Absolute value in display space
     * @param interpolatedValue Interpolated value in raw space
     *
     * @return Final raw value (clamped)
     */
    protected fun computeValue(
        form: ACForm,
        isRelative: Boolean,
        relativeValue: Float,
        newValue: Float,
        interpolatedValue: Float
    ): Float {
        // The new raw value is worked out in display space and then converted back, so it goes
        // through toRawValue exactly once.
        val computeResult = computeResult(isRelative, relativeValue, newValue, interpolatedValue)
        // Combines the stored form value, the interpolated value and the new result through the
        // shared cache, then clamps to the raw range taken from the delegate's display min and
        // max.
        return cache.subtractAndAdd(readForm(form), interpolatedValue, computeResult)
            .toFloat()
            .coerceIn(rawMin, rawMax)
    }

    /**
     * Resolves absolute/relative input and converts to raw space.
     */
    private fun computeResult(
        isRelative: Boolean,
        relativeValue: Float,
        newValue: Float,
        interpolatedValue: Float
    ): Float = toRawValue(
        resolveRelative(
            isRelative,
            relativeValue,
            newValue,
            toDisplayValue(interpolatedValue)
        )
    )

    /**
     * Combines absolute or relative inputs in display space; relative results are clamped to [min, max].
     */
    private fun resolveRelative(
        isRelative: Boolean,
        relativeValue: Float,
        newValue: Float,
        value: Float
    ): Float =
        if (isRelative) (value + relativeValue).coerceIn(min(), max()) else newValue

    /**
     * Raw minimum value in raw space.
     */
    private val rawMin: Float
        get() = toRawValue(min())

    /**
     * Raw maximum value in raw space.
     */
    private val rawMax: Float
        get() = toRawValue(max())

    /**
     * Reads the pre-clamp morphed value if available.
     *
     * @param controllable Controllable to read from
     *
     * @return Value before clamping, or null if unavailable
     */
    fun readPreClampValue(controllable: ACParameterControllable): Float? =
        controllable.preClampMorphedForm?.let(::readForm)

    /**
     * Reads the interpolated value of the given controllable.
     */
    private fun readInterpolatedValue(controllable: ACParameterControllable): Float =
        readForm(controllable.interpolatedForm)

    /**
     * Copies the value of the source's morph target form into the given form.
     */
    private fun applyMorphSource(
        form: ACForm,
        source: ACParameterControllableSource
    ) {
        // A source with no morph target form leaves the keyform untouched.
        val morphForm = KeyFormMorphTarget.getMorphTargetForm(source) ?: return
        writeForm(form, readForm(morphForm))
    }

    /**
     * Determines whether morph source application should run.
     */
    private fun shouldApplyMorph(source: ACParameterControllableSource): Boolean =
        isEnabled() && !ACParameterControllableSource.checkTargetVersion(source.modelSource.targetVersion)

    /**
     * Delegates current keyform value read to the wrapped property editor.
     *
     * @param obj Controllable to query
     *
     * @return Current keyform value from the original editor, or null
     */
    override fun getCurrentKeyformValue(obj: ACParameterControllable): Float? =
        getDelegate().getCurrentKeyformValue(obj)

    /**
     * Writes a computed value to the current keyform.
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
        // With no current keyform there is nothing to edit, so the call does nothing.
        val form = obj.currentKeyform?: return
        // When copying from the morph source applies, the value and range arguments are ignored
        // and only the source form's value is written.
        if (shouldApplyMorph(obj.source)) {
            applyMorphSource(form, obj.source)
            // Morph targets are refreshed after the copy so the model reflects the value just
            // written.
            MorphTargetUtils.updateMorphTargets(obj.source.modelSource)
        } else {
            // The interpolated value is read before writing, because it is both the base for
            // relative edits and an operand of the combine step.
            writeForm(
                form, computeValue(
                    form,
                    isRelative, relativeValue, newValue,
                    readInterpolatedValue(obj)
                )
            )
        }
    }

    /**
     * Reads the interpolated value.
     *
     * @param obj Controllable to read
     * @param model Model context
     *
     * @return Interpolated value in raw space
     */
    override fun getValue(
        obj: ACParameterControllable,
        model: CModel
    ): Float = readInterpolatedValue(obj)

    /**
     * Checks whether extra editing is limited by applicable morph targets.
     *
     * @param obj Controllable to inspect
     * @param pack Edit pack context
     *
     * @return True if extra edit is limited, false otherwise
     */
    override fun isExtraEditLimited(
        obj: ACParameterControllable,
        pack: CECompletePack
    ): Boolean = obj.source.keyformMorphTargetSet.isExtraEditLimited(
        pack.currentViewContext,
        obj.currentKeyform,
        obj.model.parameterSet.parameters
    )

    /**
     * Delegates min value to the wrapped property editor (display space).
     */
    override fun min(): Float = getDelegate().min()

    /**
     * Delegates max value to the wrapped property editor (display space).
     */
    override fun max(): Float = getDelegate().max()

    /**
     * Delegates suffix to the wrapped property editor.
     */
    override fun suffix(): String = getDelegate().suffix()
}
