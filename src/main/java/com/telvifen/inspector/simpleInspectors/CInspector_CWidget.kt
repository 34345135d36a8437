package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.CWidgetDef
import com.telvifen.ui.CWidget
import javax.swing.JLabel

/**
 * ウィジェットのインスペクタ: the class and name of the widget. [fireUpdateEvent] shows it again
 * after the widget has changed.
 */
class CInspector_CWidget<T : CWidget?>(val def: CWidgetDef? = null) : CInspectorBase<T>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    private val label = JLabel()

    override fun createControl(): CWidget = wrap(label)

    override fun showValues(values: List<T>) {
        // The result of `control` is not used.
        control
        val w = commonValue()
        label.text = when {
            // Several objects with no common widget show MIXED. A single null object, or an empty
            // list, shows "null".
            w == null && values.size > 1 -> MIXED
            w == null -> "null"
            else -> w.javaClass.simpleName + (w.name?.let { " ($it)" } ?: "")
        }
    }

    /** The widget changed: shows it again. */
    fun fireUpdateEvent() = updateInspector()
}
