/*
 * Wraps a glue for the inspector. Its ID is set as a deformer's is, but with a CAffecterId, and
 * its intensity is edited through a PropertySelectable built on GlueIntensityProperty.
 * IntensityEditor reads and writes the intensity on glue forms and clamps written values to
 * min()..max(), which is 0..1. A form that is not a CGlueForm reads as 0 and is left unchanged on
 * a write.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.affecter.glue.CGlue
import com.telvifen.cubism.doc.model.affecter.glue.CGlueForm
import com.telvifen.cubism.doc.model.id.CAffecterId
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint.GlueIntensityProperty
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef
import unnamed.EditLockPolicy
import unnamed.PropertySelectable

/**
 * 接着のインスペクタ用ラッパー: the ID and the intensity of the current keyform of a glue.
 */
@InspectableClass
open class Glue_wrapperForInspector(
    pack: CECompletePack,
    doc: CModelingDocument,
    model: CModel,
    @HideInInspector override val obj: CGlue,
    rawData: Any,
) : ParameterControllable_wrapperForInspector(pack, doc, model, obj, rawData) {

    @StringDef(name = "ID", order = 200, unique = true, isId = true, formAnimationLock = true)
    override var id: String
        get() = obj.id.idString
        set(v) {
            // The same ID or a rejected one returns early. Unlike the deformer wrapper, only parts
            // are updated after the rename.
            if (v == obj.source.id.idString || !checkIdStringAndAlert(v)) return
            obj.source.assignId(CAffecterId(v))
            model.source.updateModelInstances()
            model.source.verify(true)
            pack.updateManager.updatePart(true)
        }

    /** 強度 */
    @CInspectableObjectDef(order = 1000)
    var intensity = PropertySelectable(this, GlueIntensityProperty(), 0)

    /** 強度 (0..1) of the forms of a glue. */
    class IntensityEditor : EditLockPolicy {
        // Any form that is not a CGlueForm reads as 0f.
        fun getIntensity_exe(form: ACForm): Float = (form as? CGlueForm)?.intensity ?: 0f
        fun setIntensity_exe(form: ACForm, value: Float) {
            (form as? CGlueForm)?.intensity = value
        }

        // Returns null when the object has no current keyform.
        override fun getCurrentKeyformValue(obj: ACParameterControllable): Float? = obj.currentKeyform?.let { getIntensity_exe(it) }

        override fun setValue(obj: ACParameterControllable, isRelative: Boolean, relativeValue: Float, newValue: Float, pack: CECompletePack) {
            // With no current keyform, nothing is written and nothing is repainted.
            val form = obj.currentKeyform ?: return
            // A relative edit adds to the stored intensity; for example, 0.8 plus 0.3 gives 1.1,
            // which the clamp below turns into 1.0.
            val v = if (isRelative) getIntensity_exe(form) + relativeValue else newValue
            setIntensity_exe(form, v.coerceIn(min(), max()))
            // After the write, the source is marked modified, the model's parameter set is marked
            // updated and the canvas is repainted.
            obj.source.onModified()
            obj.model.parameterSet.setUpdated()
            pack.repaintCanvas()
        }

        // Reads the object's calculated form, not its current keyform, so the result can differ
        // from getCurrentKeyformValue.
        override fun getValue(obj: ACParameterControllable, model: CModel): Float = getIntensity_exe(obj.calculatedForm)
        override fun isExtraEditLimited(obj: ACParameterControllable, pack: CECompletePack): Boolean = false
        override fun min(): Float = 0f
        override fun max(): Float = 1f
        override fun suffix(): String = ""
    }
}
