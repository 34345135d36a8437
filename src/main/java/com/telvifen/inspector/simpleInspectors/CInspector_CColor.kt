/*
 * Edits a color property through a button painted with the shared color. Pressing it opens a modal
 * chooser whose picks are applied live to every object as ADJUSTING edits. The session ends with
 * an END_ADJUSTING edit that either keeps the chosen color or restores the saved values.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CColor
import com.telvifen.ui.CWidget
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.ui.window.colorChooser.CColorChooser
import jp.lanlanex.ui.event.ColorChangeListener
import java.awt.Dimension
import javax.swing.JButton

/**
 * 色のインスペクタ: a button filled with the color; pressing it opens the color chooser, whose
 * picks are applied while it is open (and taken back when it is cancelled).
 */
class CInspector_CColor(val def: ObjectDef? = null) : CInspectorBase<CColor?>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    private val button = JButton()

    override fun createControl(): CWidget {
        button.preferredSize = Dimension(60, 20)
        button.addActionListener { chooseColor() }
        return wrap(button)
    }

    private fun chooseColor() {
        // The whole list is kept so that a cancel restores each object's own color, not one shared
        // color.
        val original = values
        // The chooser starts from the shared color, else the first object's color, else a fixed
        // fallback when that is null or there are no objects.
        val initial = commonValue() ?: values.firstOrNull() ?: CColor(0xFFFFFFFF)
        fireBeginEditEventOfInspectableObject(AdjustmentPhase.START_ADJUSTING)
        val chosen = CColorChooser.showModalColorDialog(button, initial, valueName, ColorChangeListener { e ->
            editAll(e.value as CColor, AdjustmentPhase.ADJUSTING)
        })
        // A null result means the dialog was cancelled, and the saved list is put back.
        if (chosen != null) editAll(chosen, AdjustmentPhase.END_ADJUSTING) else edit(original, AdjustmentPhase.END_ADJUSTING)
        // Repaints the button with the final values once the dialog has closed.
        updateInspector()
    }

    override fun showValues(values: List<CColor?>) {
        control
        val c = commonValue()
        button.background = c?.jColor
        // MIXED appears only for several differing colors; a single null color shows a blank
        // button.
        button.text = if (c == null && values.size > 1) MIXED else ""
    }
}
