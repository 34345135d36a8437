/*
 * Edits an enum property with a combo box listing every constant of the given enum class; choosing
 * one gives every object that constant.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.EnumDef
import com.telvifen.ui.CWidget
import javax.swing.JComboBox

/**
 * 列挙型のインスペクタ: a combo box of the constants of [type] (no selection when the objects
 * differ).
 */
class CInspector_Enum(val type: Class<out Enum<*>>, val def: EnumDef? = null) : CInspectorBase<Enum<*>?>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    private val comboBox = JComboBox<Enum<*>>(type.enumConstants)

    override fun createControl(): CWidget {
        comboBox.addActionListener {
            // A cleared selection gives no item and is ignored.
            val selected = comboBox.selectedItem as? Enum<*> ?: return@addActionListener
            // Skipping equal values keeps showValues' own selection from counting as an edit.
            if (values.all { it == selected }) return@addActionListener
            editAll(selected)
        }
        return wrap(comboBox)
    }

    override fun showValues(values: List<Enum<*>?>) {
        control
        comboBox.selectedItem = commonValue()
        // Differing values, all-null values or no values leave nothing selected.
        if (commonValue() == null) comboBox.selectedIndex = -1
    }
}
