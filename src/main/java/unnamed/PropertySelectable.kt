package unnamed

import com.telvifen.cubism.view.palette.inspector.editPalette.ParameterControllable_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint.PropertyEditorBase
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.event.DefaultedValue

/**
 * A value of the current keyform of an object in the inspector (an opacity, an angle ...), read
 * and written through [property]; shown with [decimalPlace] digits after the point.
 *
 * With several objects selected the inspector edits all of them: the change is one edit of the
 * modeling mode.
 */
class PropertySelectable(
    val wrap: ParameterControllable_wrapperForInspector,
    private val property: PropertyEditorBase,
    private val decimalPlace: Int
) : AInspectableObject() {

    /** Whether the value cannot be edited now. */
    val isLocked: Boolean
        get() = EditLockPolicy.isModelingEditLocked(wrap.pack) ||
            property.resolveFor(wrap).isExtraEditLimited(wrap.obj, wrap.pack)

    override fun createInspectableUi(): AInspectableUiFactory<PropertySelectable> = PropertySelectableUiFactory()

    private inner class PropertySelectableUiFactory : AInspectableUiFactory<PropertySelectable>() {
        private val field = CSlidableFloat(0f, property.min, property.max, decimalPlace)

        override val widget: CWidget = CHBox().apply {
            +field
            +CLabel(property.suffix)
        }

        init {
            // Applies the change to every object shown. With no values yet, it edits this object
            // alone.
            field.setOnChanged { event -> shown().applyValue(values.ifEmpty { listOf(this@PropertySelectable) }, event) }
        }

        /** The first of the objects shown: the inspector shows this UI for the objects of each selection. */
        private fun shown() = values.firstOrNull() ?: this@PropertySelectable

        override fun updateWidget() {
            val shown = shown()
            val editor = shown.property.resolveFor(shown.wrap)
            // Shown without reporting a change: showing the value is no edit of it.
            field.jSlidableFieldFloat.setNumber(editor.toDisplayValue(editor.getValue(shown.wrap.obj, shown.wrap.model)).toDouble(), false)
            // A locked value is still shown but cannot be edited.
            field.isEditable = !shown.isLocked
        }
    }

    /** Writes the value of [event] into the current keyforms of the objects of [targets]. */
    private fun applyValue(targets: List<PropertySelectable>, event: DefaultedValue<Float>) {
        // The lock is checked once, on the object this is called on, for all targets.
        if (isLocked) return
        val mode = wrap.doc.editMode_modeling
        val phase = event.adjustmentPhase
        // When a drag starts or a single change comes in, the edit is opened and each target's
        // keyform undo is recorded before any value is written.
        if (phase.isStartingOrUpdated()) {
            val undo = mode.beginEdit(property.javaClass.simpleName)
            for (t in targets) undo += t.wrap.obj.source.handler.createUndo_forKeyformEdit(property.javaClass.simpleName)
        }
        // Every phase writes the value, so the keyforms follow the drag as it moves.
        for (t in targets) t.property.resolveFor(t.wrap).setValue(t.wrap.obj, false, 0f, event.value, t.wrap.pack)
        // At the end of a drag, or on a single change, the edit is closed and the model, inspector
        // and canvas are refreshed once.
        if (phase.isEndingOrUpdated()) {
            mode.endEdit {
                wrap.model.source.updateModelInstances()
                wrap.pack.updateInspector()
                wrap.pack.repaintCanvas()
            }
        }
    }
}
