/*
 * Edits a Double property with a spinner bounded by the definition's min, max and step, or by the
 * full double range and 0.1 without a definition; a change gives every object the spinner's value.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.DoubleDef
import com.telvifen.ui.CWidget

import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * Double のインスペクタ: a spinner within the range of the definition (it shows the first value when the
 * objects differ).
 */
class CInspector_Double(val def: DoubleDef? = null) : CInspectorBase<Double>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    /**
     * The start value 0.0 is clamped into the range, because the model rejects a value outside its
     * bounds; for example, min 1.0 and max 5.0 start at 1.0.
     */
    private val model = SpinnerNumberModel(0.0.coerceIn(def?.min ?: -Double.MAX_VALUE, def?.max ?: Double.MAX_VALUE), def?.min ?: -Double.MAX_VALUE, def?.max ?: Double.MAX_VALUE, def?.sliderStep ?: 0.1)

    private val spinner = JSpinner(model)

    override fun createControl(): CWidget {
        spinner.addChangeListener {
            val v = (model.number).toDouble()
            // No edit when every object already holds this value, as after showValues sets it.
            if (values.all { it == v }) return@addChangeListener
            editAll(v)
        }
        return wrap(spinner)
    }

    override fun showValues(values: List<Double>) {
        control
        // With no objects the spinner keeps its previous value.
        values.firstOrNull()?.let { model.value = it }
    }
}
