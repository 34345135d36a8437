/*
 * Edits a Boolean property of one or more objects with a check box; a click gives every object the
 * box's new state.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.BooleanDef
import com.telvifen.ui.CWidget
import javax.swing.JCheckBox

/**
 * 真偽値のインスペクタ: a check box (unchecked when the objects differ).
 */
class CInspector_Boolean(val def: BooleanDef? = null) : CInspectorBase<Boolean>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    private val checkBox = JCheckBox()

    override fun createControl(): CWidget {
        checkBox.addActionListener { editAll(checkBox.isSelected) }
        return wrap(checkBox)
    }

    override fun showValues(values: List<Boolean>) {
        // Reading control runs the lazy createControl, so the listener is attached before the box
        // is first set.
        control
        // Ticked only when every value is true; differing values or no values show the box
        // unticked.
        checkBox.isSelected = commonValue() ?: false
    }
}
