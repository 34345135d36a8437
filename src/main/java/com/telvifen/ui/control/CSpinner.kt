/*
 * Wraps a Swing JSpinner as a CWidget and keeps min and max as Doubles for the change callback's
 * clamping. Editability, field color and text color go to a JSpinner.NumberEditor that is
 * installed on first use when none exists. Assigning text installs a fresh NumberEditor with that
 * pattern and records it in havaText. setOnChanged keeps one change listener, which wraps the
 * current value in an AdjustableValue, lets the callback choose, and writes the chosen Int back.
 */
package com.telvifen.ui.control

import com.telvifen.type.CColor
import com.telvifen.ui.CWidget
import com.telvifen.ui.event.AdjustableValue
import com.telvifen.ui.event.resolveAdjustingState
import com.telvifen.util.MathUtil

import javax.swing.JFormattedTextField
import javax.swing.JSpinner
import javax.swing.SpinnerModel
import javax.swing.SpinnerNumberModel
import javax.swing.event.ChangeListener

class CSpinner : CWidget {
    private var spinnerListener: ChangeListener? = null
    lateinit var editor: JSpinner.NumberEditor
    var textColorNormal: CColor = CColor.defaultTextColor()
    var textColorIndeterminate: CColor = CColor(4284525152L)

    /**
     * Goes through the textColor setter, so the first assignment may install the NumberEditor.
     */
    var isIndeterminate: Boolean = false
        set(v) {
            field = v
            textColor = if (v) {
                this.textColorIndeterminate
            } else {
                this.textColorNormal
            }
        }

    /**
     * Stays null until text is assigned; while it is null and no editor exists, the setters
     * install an empty-pattern NumberEditor.
     */
    var havaText: String? = null
    /**
     * Used only as clamping bounds in the change callback; they stay 0.0 unless a constructor
     * copies them from a number model.
     */
    var min: Double = 0.0
    var max: Double = 0.0

    constructor() : super() {
        jComponent = JSpinner()
        jComponent = JSpinner(SpinnerNumberModel(0.0, 0.0, 0.0, 1.0))
    }

    constructor(model: SpinnerModel) : super() {
        jComponent = JSpinner()
        jComponent = JSpinner(model)
        (model as? SpinnerNumberModel)?.let {
            // A null or non-numeric bound becomes an infinity, which toInt later turns into
            // Int.MIN_VALUE or Int.MAX_VALUE, so that side does not clamp.
            this.min = (it.minimum as? Number)?.toDouble() ?: Double.NEGATIVE_INFINITY
            this.max = (it.maximum as? Number)?.toDouble() ?: Double.POSITIVE_INFINITY
        }
    }

    constructor(value: Double, min: Double, max: Double, interval: Double) {
        jComponent = JSpinner()
        jComponent = JSpinner(SpinnerNumberModel(value, min, max, interval))
        this.min = min
        this.max = max
    }

    constructor(value: Int, min: Int, max: Int, interval: Int) {
        jComponent = JSpinner()
        jComponent = JSpinner(SpinnerNumberModel(value, min, max, interval))
        this.min = min.toDouble()
        this.max = max.toDouble()
    }

    val jspinner: JSpinner
        get() {
            return jComponent!! as JSpinner
        }

    /**
     * Before any NumberEditor is installed, this expects the spinner's editor to be a
     * DefaultEditor.
     */
    private fun currentTextField(): JFormattedTextField =
        if (this::editor.isInitialized) editor.textField else (jspinner.editor as JSpinner.DefaultEditor).textField

    var value: Any?
        get() = jspinner.value
        set(v) {
            jspinner.value = v
        }

    var textEditable: Boolean
        get() = currentTextField().isEditable
        set(v) {
            // When no format text has been set, a NumberEditor with an empty pattern is installed
            // once before first use, and later setters reuse it.
            if (havaText == null && !this::editor.isInitialized){
                editor = JSpinner.NumberEditor(jspinner, "")
                jspinner.editor = editor
                editor.textField.isEditable = v
            }else{
                editor.textField.isEditable = v
            }
        }

    var textFieldColor: CColor
        get() = CColor(currentTextField().background)
        set(v) {
            if (havaText == null && !this::editor.isInitialized){
                editor = JSpinner.NumberEditor(jspinner, "")
                jspinner.editor = editor
                editor.textField.background = v.jColor
            }else{
                editor.textField.background = v.jColor
            }
        }

    var textColor: CColor
        get() = CColor(currentTextField().foreground)
        set(v) {
            if (havaText == null && !this::editor.isInitialized){
                editor = JSpinner.NumberEditor(jspinner, "")
                jspinner.editor = editor
                editor.textField.foreground = v.jColor
            }else{
                editor.textField.foreground = v.jColor
            }
        }



    var text: String
        get() = currentTextField().text
        set(v) {
            // v is a DecimalFormat pattern. Each assignment replaces the editor, so editability
            // and colors set on the previous text field do not carry over, and the getter returns
            // the displayed text, not the pattern.
            editor = JSpinner.NumberEditor(jspinner, v)
            jspinner.editor = editor
            havaText = v
        }


    fun setOnChanged(changedFunc: (AdjustableValue<Int>) -> Unit) {
        setOnChanged_exe(changedFunc)
    }

    private fun setOnChanged_exe(changedFunc: (AdjustableValue<Int>) -> Unit) {
        // Only the latest callback stays attached, because the previous listener is removed first.
        if (spinnerListener != null) {
            jspinner.removeChangeListener(spinnerListener)
        }
        spinnerListener = ChangeListener {

            if (havaText == null && !this::editor.isInitialized) {
                editor = JSpinner.NumberEditor(jspinner, "")
                jspinner.editor = editor
            }
            // The value is read from the model and truncated to an Int; the model already holds the
            // new value, so oldValue and newValue are both the current value.
            val oldValue = (value!! as Number).toInt()
            val newValue = (value!! as Number).toInt()
            // min and max are truncated to Int for clamping; with both still 0.0, from the
            // no-argument constructor, every rejected change resets to 0.
            val clampedValue = MathUtil.clamp(oldValue, min.toInt(), max.toInt())


            val adjustableValue = AdjustableValue(this, clampedValue, newValue, resolveAdjustingState(this, false))

            changedFunc(adjustableValue)

            if (adjustableValue.isChanged) {
                // The write-back stores an Int; a SpinnerNumberModel notifies again only if that
                // is not equal to what it holds, such as a Double, and the repeated pass then
                // writes an equal value.
                value = newValue
            } else {
                value = clampedValue
            }
        }
        jspinner.addChangeListener(spinnerListener)
    }
}
