/*
 * Shows the text of one or more actions in a text field and, when Enter is pressed, writes the
 * typed text into every non-null action between a begin event and a change event.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.ObjectDef
import com.telvifen.ui.CWidget
import com.telvifen.ui.event.CAction
import javax.swing.JTextField

/**
 * アクションのインスペクタ: the text of the actions; an edit gives every action the new text.
 */
class CInspector_CAction(val def: ObjectDef? = null) : CInspectorBase<CAction?>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    private val field = JTextField()

    override fun createControl(): CWidget {
        field.addActionListener {
            // The actions are changed in place rather than through edit, so the showing and
            // editable checks that edit would make are repeated here.
            if (showing || !isEditable) return@addActionListener
            val text = field.text
            fireBeginEditEventOfInspectableObject(com.telvifen.ui.event.AdjustmentPhase.UPDATED_DIRECTLY)
            values.forEach { it?.setText(text) }
            fireChangeEventOfInspectableObject(com.telvifen.ui.event.AdjustmentPhase.UPDATED_DIRECTLY)
        }
        return wrap(field)
    }

    override fun showValues(values: List<CAction?>) {
        control
        // Null actions count as empty text; for example the texts "OK", "OK" and "" leave two
        // distinct texts, so the field shows MIXED.
        val texts = values.map { it?.getText() ?: "" }.distinct()
        field.text = if (texts.size > 1) MIXED else texts.firstOrNull() ?: ""
    }
}
