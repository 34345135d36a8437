package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.FloatDef
import com.telvifen.ui.CWidget
import com.telvifen.ui.event.DefaultedValue
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * Float のインスペクタ: a spinner within the range of the definition (it shows the first value when the
 * objects differ).
 */
class CInspector_Float(val def: FloatDef? = null) : CInspectorBase<Float>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    /**
     * The Float bounds are widened to Double so the model holds Doubles throughout. 0.0 is clamped
     * into min..max because the model rejects a start value outside it.
     */
    private val model = ((def?.min ?: -Float.MAX_VALUE).toDouble() to (def?.max ?: Float.MAX_VALUE).toDouble()).let { (min, max) ->
        SpinnerNumberModel(0.0.coerceIn(min, max), min, max, (def?.sliderStep ?: 0.1f).toDouble())
    }

    private val spinner = JSpinner(model)

    override fun createControl(): CWidget {
        spinner.addChangeListener {
            // The model's Double is narrowed to Float before it is compared with the objects'
            // values.
            val v = (model.number).toFloat()
            if (values.all { it == v }) return@addChangeListener
            editAll(v)
        }
        return wrap(spinner)
    }

    override fun showValues(values: List<Float>) {
        control
        values.firstOrNull()?.let { model.value = it.toDouble() }
    }

    /** A slider of the inspector moved: its value (the event's default) for every object. */
    fun sliderChanged(event: DefaultedValue<Float>) {
        // The event's adjustment phase is passed on with the value.
        editAll(event.defaultValue, event.adjustmentPhase)
    }
}
