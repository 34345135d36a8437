/*
 * Edits an insets property with four spinners for top, left, bottom and right. Changing one
 * spinner gives every object new insets with only that side replaced, keeping that object's other
 * three sides.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * 余白のインスペクタ: four spinners (top, left, bottom, right); each edit gives every object new
 * insets with that side changed.
 */
class CInspector_CInsets(val def: ObjectDef? = null) : CInspectorBase<CInsets?>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    /**
     * Each side ranges from 0 to 10000 in steps of 1 and starts at 0.
     */
    private val models = Array(4) { SpinnerNumberModel(0, 0, 10000, 1) }

    override fun createControl(): CWidget {
        val panel = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0))
        val names = arrayOf("T", "L", "B", "R")
        for (i in 0..3) {
            panel.add(JLabel(names[i]))
            panel.add(JSpinner(models[i]))
            // Each listener captures its own i, so it reports its own side index.
            models[i].addChangeListener { sideChanged(i, models[i].number.toInt()) }
        }
        return wrap(panel)
    }

    private fun sideChanged(side: Int, v: Int) {
        // Setting the models in showValues fires these listeners; this check keeps those events
        // from becoming edits.
        if (showing) return
        edit(values.map { old ->
            val o = old ?: CInsets()
            when (side) {
                0 -> CInsets(v, o.left, o.bottom, o.right)
                1 -> CInsets(o.top, v, o.bottom, o.right)
                2 -> CInsets(o.top, o.left, v, o.right)
                else -> CInsets(o.top, o.left, o.bottom, v)
            }
        })
    }

    override fun showValues(values: List<CInsets?>) {
        control
        // Only the first object's insets are shown, even when the others differ; a null value or
        // no objects show default insets.
        val i = values.firstOrNull() ?: CInsets()
        models[0].value = i.top
        models[1].value = i.left
        models[2].value = i.bottom
        models[3].value = i.right
    }
}
