package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPoint
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CArtPathPointGuid
import unnamed.FloatScaler

/**
 * パスの点の太さ: edits the width of one art path point of the current keyform. The keyform holds
 * half the width shown. While [getIgnoreWidth] answers true (the width is not used), the point is
 * limited and edits are ignored.
 */
class LimitedEditor(ctrlPtId: CArtPathPointGuid, private val getIgnoreWidth: () -> Boolean) : ControlPointBase(ctrlPtId) {

    private fun pointOf(form: ACForm): CArtPathPoint? =
        (form as? CArtPathForm)?.positions?.firstOrNull { it.ctrlPtId == ctrlPointId }

    /**
     * A point missing from the form, or a form that is not a CArtPathForm, reads as 0.
     */
    fun getLimitedValue(form: ACForm): Float = pointOf(form)?.width ?: 0f

    fun setLimitedValue(form: ACForm, value: Float) {
        // Negative widths are stored as 0.
        pointOf(form)?.width = maxOf(value, 0f)
    }

    /** Whether the width of [obj] is ignored now, so that it can't be edited. */
    fun isLimited(obj: ACParameterControllable): Boolean = getIgnoreWidth()

    override fun getCurrentKeyformValue(obj: ACParameterControllable): Float? =
        obj.currentKeyform?.let { form -> pointOf(form)?.width }

    override fun setValue(obj: ACParameterControllable, isRelative: Boolean, relativeValue: Float, newValue: Float, pack: CECompletePack) {
        // The limit depends only on getIgnoreWidth, not on obj.
        if (isLimited(obj)) return
        val form = obj.currentKeyform ?: return
        // Relative steps add to the shown width: stored 1.5 shows 3; +1 gives 4, stored as 2.
        val display = if (isRelative) toDisplayValue(getLimitedValue(form)) + relativeValue else newValue
        // The clamp runs on the shown value, before halving.
        setLimitedValue(form, FloatScaler.halveValue(display.coerceIn(min(), max())))
        obj.source.onModified()
        obj.model.parameterSet.setUpdated()
        pack.repaintCanvas()
    }

    /**
     * Reads the calculated form, not the current keyform.
     */
    override fun getValue(obj: ACParameterControllable, model: CModel): Float = getLimitedValue(obj.calculatedForm)

    override fun isExtraEditLimited(obj: ACParameterControllable, pack: CECompletePack): Boolean = isLimited(obj)

    override fun toDisplayValue(value: Float): Float = FloatScaler.doubleValue(value)

    override fun min(): Float = 0f

    override fun max(): Float = Float.MAX_VALUE

    override fun suffix(): String = ""
}
