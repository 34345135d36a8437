/*
 * Lets the inspector pick one alpha composition for all selected objects, using a combo box that
 * lists every AlphaComposition value. Subclasses say where the value lives through content.
 * UiFactory writes the value to each selected object inside a begin/change event pair, and shows a
 * blank selection when the objects differ.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.ui.CWidget
import com.telvifen.ui.event.AdjustmentPhase
import javax.swing.JComboBox

/**
 * 合成方法 (alpha composition) of an object, chosen from a list; [content] reads and writes it.
 */
@InspectableClass
abstract class AlphaCompostionSelectable(
    @HideInInspector val pack: CECompletePack,
    @HideInInspector val doc: CModelingDocument,
) : AInspectableObject() {

    abstract var content: AlphaComposition

    override fun createInspectableUi(): AInspectableUiFactory<*> = UiFactory()

    class UiFactory : AInspectableUiFactory<AlphaCompostionSelectable>() {
        private val combo = JComboBox(AlphaComposition.values())
        // Set while updateWidget fills the combo, so that the action event this causes is not
        // taken as a user edit.
        private var showing = false

        override val widget: CWidget = CWidget().also { it.setJComponent(combo) }

        override val isFormAnimationLockSupported: Boolean = true

        init {
            combo.addActionListener {
                if (showing) return@addActionListener
                val v = combo.selectedItem as? AlphaComposition ?: return@addActionListener
                inspector.fireBeginEditEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)
                // All selected objects get the same value; the canvas is repainted through the
                // first object's pack.
                for (target in values) target.content = v
                inspector.fireChangeEventOfInspectableObject(AdjustmentPhase.UPDATED_DIRECTLY)
                values.firstOrNull()?.pack?.repaintCanvas()
            }
        }

        override fun updateWidget() {
            showing = true
            try {
                val all = values.map { it.content }.distinct()
                // Objects with different compositions leave the combo with no selection.
                combo.selectedItem = if (all.size == 1) all[0] else null
            } finally {
                showing = false
            }
            combo.isEnabled = inspector.isEnabled && inspector.isEditable
        }
    }
}
