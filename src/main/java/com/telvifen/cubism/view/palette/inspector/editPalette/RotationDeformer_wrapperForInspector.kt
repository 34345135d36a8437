/*
 * Shows a rotation deformer's angle and scale in the inspector through PropertySelectable objects,
 * plus a morph target view for debugging only. FormValueEditor holds the shared edit path. It
 * reads the value from the current keyform and clamps it to the editor's display range. toRaw
 * converts it to the stored unit, and the editor then marks the model modified and repaints the
 * canvas. AngleEditor stores degrees as shown, while ScaleEditor shows percent and stores a
 * factor.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformer
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug.RotationDeformerMorphTargetInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint.AngleEditorProperty
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint.RotationScaleProperty
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import unnamed.EditLockPolicy
import unnamed.PropertySelectable

/**
 * 回転デフォーマのインスペクタ用ラッパー: the angle and scale of the current keyform.
 */
@InspectableClass
open class RotationDeformer_wrapperForInspector(
    pack: CECompletePack,
    doc: CModelingDocument,
    model: CModel,
    @HideInInspector override val obj: CRotationDeformer,
    rawData: Any,
) : Deformer_wrapperForInspector(pack, doc, model, obj, rawData) {

    /** 角度 */
    @CInspectableObjectDef(order = 1000)
    var angle = PropertySelectable(this, AngleEditorProperty(), 0)

    /** 倍率 */
    @CInspectableObjectDef(order = 1001)
    var scale = PropertySelectable(this, RotationScaleProperty(), 0)

    /** The morph target forms of the deformer (a developer's view). */
    @CInspectableObjectDef(order = 9000, hideLabel = true, debugOnly = true)
    val morphTargetInspector = RotationDeformerMorphTargetInspector(this)

    /** One value of the forms of a rotation deformer, read and written through [read] and [write]. */
    abstract class FormValueEditor : EditLockPolicy {
        // read and write reach one value of a form; the subclasses return a fallback and skip the
        // write when the form isn't a CRotationDeformerForm.
        protected abstract fun read(form: ACForm): Float
        protected abstract fun write(form: ACForm, value: Float)
        // Turns a value in the shown unit into the stored one; it is the identity unless
        // overridden.
        protected open fun toRaw(displayValue: Float): Float = displayValue

        // Null when obj has no current keyform.
        override fun getCurrentKeyformValue(obj: ACParameterControllable): Float? = obj.currentKeyform?.let { read(it) }

        override fun setValue(obj: ACParameterControllable, isRelative: Boolean, relativeValue: Float, newValue: Float, pack: CECompletePack) {
            // Without a current keyform there is nothing to write, so the edit is dropped.
            val form = obj.currentKeyform ?: return
            // A relative edit adds to the shown value of the keyform. For scale, a stored 1.2
            // shows as 120; adding 10 gives 130, and toRaw stores 1.3.
            val display = if (isRelative) toDisplayValue(read(form)) + relativeValue else newValue
            write(form, toRaw(display.coerceIn(min(), max())))
            obj.source.onModified()
            obj.model.parameterSet.setUpdated()
            pack.repaintCanvas()
        }

        // Reads calculatedForm, so a value is shown even when there is no current keyform.
        override fun getValue(obj: ACParameterControllable, model: CModel): Float = read(obj.calculatedForm)

        override fun isExtraEditLimited(obj: ACParameterControllable, pack: CECompletePack): Boolean = false
    }

    /** 角度 (degrees). */
    class AngleEditor : FormValueEditor() {
        /**
         * Returns 0 when the form is not a CRotationDeformerForm.
         */
        fun getAngle_exe(form: ACForm): Float = (form as? CRotationDeformerForm)?.angle ?: 0f
        fun setAngle_exe(form: ACForm, value: Float) {
            (form as? CRotationDeformerForm)?.angle = value
        }

        override fun read(form: ACForm): Float = getAngle_exe(form)
        override fun write(form: ACForm, value: Float) = setAngle_exe(form, value)
        override fun min(): Float = -360f
        override fun max(): Float = 360f
        override fun suffix(): String = "°"
    }

    /** 倍率 (shown in percent). */
    class ScaleEditor : FormValueEditor() {
        /**
         * Returns a scale of 1 when the form is not a CRotationDeformerForm.
         */
        fun getScale_exe(form: ACForm): Float = (form as? CRotationDeformerForm)?.scale ?: 1f
        fun setScale_exe(form: ACForm, value: Float) {
            (form as? CRotationDeformerForm)?.scale = value
        }

        override fun read(form: ACForm): Float = getScale_exe(form)
        override fun write(form: ACForm, value: Float) = setScale_exe(form, value)
        /**
         * Converts percent to a factor, so 150 % stores 1.5. The stored factor stays in
         * 0.0001..100, which matches the display range of 0.01..10000 %.
         */
        override fun toRaw(displayValue: Float): Float = (displayValue * 0.01f).coerceIn(0.0001f, 100f)
        override fun toDisplayValue(value: Float): Float = value * 100f
        override fun min(): Float = 0.01f
        override fun max(): Float = 10000f
        override fun suffix(): String = "%"
    }
}
