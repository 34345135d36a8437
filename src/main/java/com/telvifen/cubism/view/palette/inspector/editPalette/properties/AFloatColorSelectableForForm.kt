/*
 * Base for inspector color items tied to a form of a wrapped object, where subclasses supply
 * reading, writing and the calculation color. The form properties pick the interpolated form while
 * any morph target is active on the modeling view, and the current keyform otherwise. setColor_exe
 * writes into the current keyform's color chosen by the getColorRef lambda by one of three paths:
 * direct assignment when morph targets aren't editable, per-component blending between keyform and
 * interpolated form, or copying the morph target form's color. One shared FloatOperation in the
 * companion does the blending.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.morphTarget.KeyFormMorphTarget
import com.telvifen.cubism.view.palette.inspector.editPalette.ParameterControllable_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.operation.FloatOperation
import com.telvifen.inspector.AInspectableObject
import com.telvifen.serialize.DontObfuscate
import com.telvifen.type.CFloatColor
import unnamed.EditLockPolicy

@DontObfuscate
abstract class AFloatColorSelectableForForm(
    open val wrap: ParameterControllable_wrapperForInspector,
) : AInspectableObject() {
    // Has the current color field/property.
    abstract fun getCurrentColor(): CFloatColor?

    // Has the setter method for modifying the current color field/property.
    abstract fun setColor(red: Float, green: Float, blue: Float, alpha: Float, isReset: Boolean): Boolean

    // Color used for calculation.
    abstract fun getCalculateColor(): CFloatColor?

    /**
     * Checks if the color item should be disabled by [EditLockPolicy.isModelingEditLocked]
     * or by the extra edit limit of the keyform morph target set.
     *
     * @return `true` if editing is locked, otherwise `false`.
     *
     * @see EditLockPolicy
     */
    open val isLockByEditMode: Boolean
        get() {
            // Short-circuits, so the morph target set's extra limit is only queried when the model
            // is not already edit-locked for the pack.
            return EditLockPolicy.isModelingEditLocked(wrap.pack)
                    || wrap.obj.source.keyformMorphTargetSet.isExtraEditLimited(wrap)
        }

    /**
     * Returns null unless a subclass overrides it.
     */
    open fun getPreClampMorphedColor(): CFloatColor? {
        return null
    }

    /**
     * Null whenever no morph target is active on the modeling view.
     */
    protected val preClampMorphedForm: ACForm?
        get() = if (wrap.isAnyMorphTargetActiveOnModelingView) {
            wrap.obj.preClampMorphedForm
        } else null

    protected val currentForm: ACForm?
        get() = if (wrap.isAnyMorphTargetActiveOnModelingView) {
            wrap.obj.interpolatedForm
        } else wrap.obj.currentKeyform

    // Form to use for calculating the color
    protected val calculateForm: ACForm?
        get() = if (wrap.isAnyMorphTargetActiveOnModelingView) {
            // Unlike currentForm, falls back to calculatedForm when there is no current keyform.
            wrap.obj.interpolatedForm
        } else wrap.obj.run { currentKeyform ?: calculatedForm }

    protected fun setColor_exe(
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float,
        getColorRef: (ACForm) -> CFloatColor?,
    ): Boolean {
        // The editable branch reformats and clamps the result, while the other branch assigns the
        // raw values unchanged.
        return if (wrap.isMorphTargetEditable) {
            val sourceForm = wrap.obj.currentKeyform
            val sourceColor = sourceForm?.run(getColorRef)
            when {
                // Both null cases return false before anything is written.
                sourceForm == null -> false
                sourceColor == null -> false
                // When this call returns true, the requested components serve as the ratio
                // arguments to blend each channel between the keyform and the interpolated form.
                wrap.showMorphTargetEnhancementUnSupportedMessageIfNeed() -> {
                    // Blend each component between the keyform and the interpolated form
                    val interpolatedForm = wrap.obj.interpolatedForm
                    val resultR =
                        blendFormValues(sourceForm, interpolatedForm, red) { it -> getColorRef.invoke(it)?.r }
                            ?: return false
                    val resultG =
                        blendFormValues(sourceForm, interpolatedForm, green) { it -> getColorRef.invoke(it)?.g }
                            ?: return false
                    val resultB =
                        blendFormValues(sourceForm, interpolatedForm, blue) { it -> getColorRef.invoke(it)?.b }
                            ?: return false
                    val resultA =
                        blendFormValues(sourceForm, interpolatedForm, alpha) { it -> getColorRef.invoke(it)?.a }
                            ?: return false

                    // Every blend finishes before the first write, so a null channel midway
                    // returns false and leaves the color untouched.
                    sourceColor.a = resultA
                    sourceColor.r = resultR
                    sourceColor.g = resultG
                    sourceColor.b = resultB

                    sourceColor.reformat()
                    sourceColor.clamp()
                    true
                }
                else -> run {
                    // Copy the color of the morph target form
                    val targetForm = KeyFormMorphTarget.getMorphTargetFromModelingView(wrap.obj.source)
                        ?: return false
                    // If no morph target form is found, or it has no color, the result is false
                    // and nothing changes.
                    val targetColor = targetForm.run(getColorRef) ?: return false
                    sourceColor.a = targetColor.a
                    sourceColor.r = targetColor.r
                    sourceColor.g = targetColor.g
                    sourceColor.b = targetColor.b

                    sourceColor.reformat()
                    sourceColor.clamp()
                    true
                }
            }
        } else run {
            // Without editable morph targets, the values go straight into the keyform's color.
            val sourceForm = wrap.obj.currentKeyform
            if (sourceForm != null) {
                getColorRef.invoke(sourceForm)?.run {
                    a = alpha
                    r = red
                    g = green
                    b = blue
                }
                // Returns true whenever a current keyform exists, even if getColorRef yielded no
                // color.
                true
            } else false
        }
    }

    companion object {
        /**
         * A single instance is shared by all subclasses and instances.
         */
        private val calculator = FloatOperation()

        private fun blendFormValues(
            sForm: ACForm,
            dForm: ACForm,
            ratio: Float,
            getter: (ACForm) -> Float?,
        ): Float? {
            // If either form yields null for the channel, the result is null, which setColor_exe
            // turns into false.
            return lerpFloat(
                sVal = getter(sForm) ?: return null,
                dVal = getter(dForm) ?: return null,
                ratio = ratio,
            )
        }

        private fun lerpFloat(sVal: Float, dVal: Float, ratio: Float): Float {
            return calculator.subtractAndAdd(sVal, dVal, ratio)
        }
    }
}
