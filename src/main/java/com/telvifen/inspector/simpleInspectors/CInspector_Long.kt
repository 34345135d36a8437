/*
 * Edits Long values with a spinner bounded by the definition's min and max (the full Long range
 * without a definition), showing the first value; a change from the spinner is written to every
 * object unless all of them already hold it.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.LongDef
import com.telvifen.ui.CWidget

import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * Long のインスペクタ: a spinner (it shows the first value when the
 * objects differ).
 */
class CInspector_Long(val def: LongDef? = null) : CInspectorBase<Long>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    /**
     * Zero is clamped into the range because the model rejects a start value outside min..max; for
     * example, min 5 gives a start of 5.
     */
    private val model = SpinnerNumberModel(0L.coerceIn(def?.min ?: Long.MIN_VALUE, def?.max ?: Long.MAX_VALUE), def?.min ?: Long.MIN_VALUE, def?.max ?: Long.MAX_VALUE, 1L)

    private val spinner = JSpinner(model)

    override fun createControl(): CWidget {
        spinner.addChangeListener {
            val v = (model.number).toLong()
            if (values.all { it == v }) return@addChangeListener
            editAll(v)
        }
        return wrap(spinner)
    }

    override fun showValues(values: List<Long>) {
        control
        values.firstOrNull()?.let { model.value = it }
    }
}
