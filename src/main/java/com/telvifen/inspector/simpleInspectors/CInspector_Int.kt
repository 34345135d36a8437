package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.IntDef
import com.telvifen.ui.CWidget
import com.telvifen.ui.event.DefaultedValue
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * Int のインスペクタ: a spinner within the range of the definition (it shows the first value when the
 * objects differ).
 */
open class CInspector_Int(val def: IntDef? = null) : CInspectorBase<Int>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    /**
     * Without a definition the whole Int range is used. 0 is clamped into min..max because
     * SpinnerNumberModel rejects a start value outside it; min 5 starts at 5.
     */
    private val model = ((def?.min ?: Int.MIN_VALUE) to (def?.max ?: Int.MAX_VALUE)).let { (min, max) ->
        SpinnerNumberModel(0.coerceIn(min, max), min, max, 1)
    }

    private val spinner = JSpinner(model)

    override fun createControl(): CWidget {
        spinner.addChangeListener {
            val v = (model.number).toInt()
            // A value every object already has makes no edit, such as the change caused by
            // showValues setting the model.
            if (values.all { it == v }) return@addChangeListener
            editAll(v)
        }
        return wrap(spinner)
    }

    override fun showValues(values: List<Int>) {
        control
        values.firstOrNull()?.let { model.value = it }
    }

    /** A slider of the inspector moved: its value (the event's default) for every object. */
    fun sliderChanged(event: DefaultedValue<Int>) {
        // The event's adjustment phase is passed on with the value.
        editAll(event.defaultValue, event.adjustmentPhase)
    }
}
