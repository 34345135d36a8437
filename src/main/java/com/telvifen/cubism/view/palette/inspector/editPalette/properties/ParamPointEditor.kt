/*
 * Reads and writes the opacity of the art path point whose ctrlPtId equals ctrlPointId, which is
 * looked up in the form again on each call. setValue edits the current keyform, while getValue
 * reads calculatedForm. After each write the source is marked modified, the parameter set is
 * flagged updated and the canvas is repainted.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPoint
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.converter.DisplayConverter
import com.telvifen.type.CArtPathPointGuid

/**
 * パスの点の不透明度: edits the opacity of one art path point of the current keyform, shown in
 * percent (0 to 100).
 */
class ParamPointEditor(ctrlPtId: CArtPathPointGuid) : ControlPointBase(ctrlPtId) {

    /**
     * Null when form is not a CArtPathForm or holds no point with this id.
     */
    private fun pointOf(form: ACForm): CArtPathPoint? =
        (form as? CArtPathForm)?.positions?.firstOrNull { it.ctrlPtId == ctrlPointId }

    /**
     * A missing point reads as 0.
     */
    fun getPointValue(form: ACForm): Float = pointOf(form)?.opacity ?: 0f

    fun setPointValue(form: ACForm, value: Float) {
        // Raw opacity stays within 0 to 1, and a missing point is left alone.
        pointOf(form)?.opacity = value.coerceIn(0f, 1f)
    }

    /**
     * Null rather than 0 when there is no keyform or no matching point.
     */
    override fun getCurrentKeyformValue(obj: ACParameterControllable): Float? =
        obj.currentKeyform?.let { form -> pointOf(form)?.opacity }

    override fun setValue(obj: ACParameterControllable, isRelative: Boolean, relativeValue: Float, newValue: Float, pack: CECompletePack) {
        val form = obj.currentKeyform ?: return
        // Example: a display value of 80 with relativeValue 30 gives 110, which is clamped to
        // max() 100 before it is converted back to raw.
        val display = if (isRelative) toDisplayValue(getPointValue(form)) + relativeValue else newValue
        setPointValue(form, DisplayConverter.toRawValue(display.coerceIn(min(), max())))
        obj.source.onModified()
        obj.model.parameterSet.setUpdated()
        pack.repaintCanvas()
    }

    override fun getValue(obj: ACParameterControllable, model: CModel): Float = getPointValue(obj.calculatedForm)

    override fun isExtraEditLimited(obj: ACParameterControllable, pack: CECompletePack): Boolean = false

    override fun toDisplayValue(value: Float): Float = DisplayConverter.toPercent(value)

    override fun min(): Float = 0f

    override fun max(): Float = 100f

    override fun suffix(): String = "%"
}
