/*
 * Edits the draw order of the selected objects' current keyforms with an integer field kept in
 * 0..1000, and with a nudge menu that calls calc. Every write goes through edit or
 * setValueAllForm, which set the order inside a begin/change event pair. Both end in finish, which
 * rebuilds the model instances, refreshes the palette and canvas, and then updates the widget.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CSlidableInt
import com.telvifen.ui.event.AdjustmentPhase

/**
 * 描画順の編集UI: the draw order of the current keyform of the selected objects (one value; a
 * mixed selection shows the first), with a menu of steps to add to it ([NudgeMenuBuilder]).
 */
open class DrawOrderSelectableUiFactory : AInspectableUiFactory<DrawOrderSelectable>() {

    private val field = CSlidableInt()
    private val nudgeButton = CButton("±")
    private var showing = false

    override val widget: CHBox = CHBox().also { box ->
        box.padding = CInsets(0, 0, 0, 0)
        box.add(field)
        box.setHgrow(field, FillPolicy.ALWAYS)
        box.add(nudgeButton)
    }

    init {
        field.min = MIN_ORDER
        field.max = MAX_ORDER
        // Changes to the field made by updateWidget are ignored through showing.
        field.setOnChanged { v -> if (!showing) setAll(field.value, v.adjustmentPhase) }
        nudgeButton.setOnMousePressed(NudgeMenuBuilder(nudgeButton, this))
    }

    override val isFormAnimationLockSupported: Boolean = true

    override fun updateWidget() {
        val forms = values.mapNotNull { it.wrap.obj.currentKeyform }
        showing = true
        try {
            // Shows the first object that has a current keyform. If none has one, it shows the
            // first object's calculated draw order, or 0 when nothing is selected.
            field.value = forms.firstOrNull()?.drawOrder ?: values.firstOrNull()?.wrap?.obj?.calculatedForm?.drawOrder ?: 0
        } finally {
            showing = false
        }
        // Editable only when every selected object has a current keyform and none is limited by
        // isExtraEditLimited.
        val editable = inspector.isEnabled && inspector.isEditable && forms.size == values.size &&
            values.none { it.isExtraEditLimited }
        field.isEnabled = editable
        nudgeButton.isEnabled = editable
    }

    /** Adds [delta] to the draw order of the current keyform of each object (one undoable edit). */
    fun calc(delta: Int) = edit(AdjustmentPhase.UPDATED_DIRECTLY) { (it + delta).coerceIn(MIN_ORDER, MAX_ORDER) }

    /**
     * Sets one absolute order on every current keyform.
     */
    private fun setAll(order: Int, phase: AdjustmentPhase) = edit(phase) { order }

    /** Sets the draw order shown to every keyform of each object. */
    fun setValueAllForm() {
        val order = field.value
        inspector.fireBeginEditEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)
        for (v in values) {
            // Unlike edit, this writes every keyform of the object, not only the current one.
            v.wrap.obj.source.keyforms.forEach { it.drawOrder = order }
            v.wrap.obj.source.onModified()
        }
        finish(AdjustmentPhase.UPDATED_DIRECTLY)
    }

    /**
     * f maps each keyform's old order to its new one; with calc, 995 plus 10 is clamped to 1000.
     */
    private fun edit(phase: AdjustmentPhase, f: (Int) -> Int) {
        inspector.fireBeginEditEventOfInspectableObject(phase)
        for (v in values) {
            // Objects without a current keyform are skipped, and the others are still edited.
            val form = v.wrap.obj.currentKeyform ?: continue
            form.drawOrder = f(form.drawOrder)
            v.wrap.obj.source.onModified()
        }
        finish(phase)
    }

    private fun finish(phase: AdjustmentPhase) {
        val wrap = values.firstOrNull()?.wrap
        // The first object's model and pack serve all selected objects; the instances are rebuilt
        // before the change event and the repaint.
        wrap?.model?.source?.updateModelInstances()
        inspector.fireChangeEventOfInspectableObject(phase)
        wrap?.pack?.updatePartPalette()
        wrap?.pack?.repaintCanvas()
        updateWidget()
    }

    companion object {
        const val MIN_ORDER = 0
        const val MAX_ORDER = 1000
    }
}
