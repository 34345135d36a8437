/*
 * Lets the user choose a kind of border for one or more objects from a combo box. Each choice
 * becomes a fresh border with fixed settings for every object. Showing the values selects the kind
 * they share, or nothing when they differ.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CColor
import com.telvifen.ui.CWidget
import com.telvifen.ui.border.CBevelBorder
import com.telvifen.ui.border.CBorder
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.border.CEtchedBorder
import com.telvifen.ui.border.CLineBorder
import javax.swing.JComboBox

/**
 * 枠線のインスペクタ: a combo box of the kinds of border (none, empty, line, etched, bevel);
 * choosing one gives every object a new border of that kind.
 */
class CInspector_CBorder(val def: ObjectDef? = null) : CInspectorBase<CBorder?>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    private enum class Kind(val label: String) {
        NONE("None"), EMPTY("Empty"), LINE("Line"), ETCHED("Etched"), BEVEL("Bevel");

        override fun toString() = label
    }

    private val comboBox = JComboBox(Kind.values())

    override fun createControl(): CWidget {
        comboBox.addActionListener {
            // A cleared selection (index -1) gives no item and is ignored.
            val kind = comboBox.selectedItem as? Kind ?: return@addActionListener
            // No edit when every object already has the chosen kind, so reselecting the current
            // kind keeps each object's existing border settings.
            if (values.all { kindOf(it) == kind }) return@addActionListener
            // create runs once per object, so the objects never share one border instance.
            edit(values.map { create(kind) })
        }
        return wrap(comboBox)
    }

    private fun create(kind: Kind): CBorder? = when (kind) {
        Kind.NONE -> null
        Kind.EMPTY -> CEmptyBorder(2, 2, 2, 2)
        Kind.LINE -> CLineBorder(CColor(0xFF808080), 1)
        Kind.ETCHED -> CEtchedBorder()
        Kind.BEVEL -> CBevelBorder()
    }

    /**
     * Null, and any border class not listed here, both map to NONE.
     */
    private fun kindOf(b: CBorder?): Kind = when (b) {
        null -> Kind.NONE
        is CEmptyBorder -> Kind.EMPTY
        is CLineBorder -> Kind.LINE
        is CEtchedBorder -> Kind.ETCHED
        is CBevelBorder -> Kind.BEVEL
        else -> Kind.NONE
    }

    override fun showValues(values: List<CBorder?>) {
        control
        val kinds = values.map { kindOf(it) }.distinct()
        // For example, one line border and one etched border give two kinds, so nothing is
        // selected.
        if (kinds.size == 1) comboBox.selectedItem = kinds[0] else comboBox.selectedIndex = -1
    }
}
