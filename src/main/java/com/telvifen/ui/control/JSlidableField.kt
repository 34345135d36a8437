package com.telvifen.ui.control

import com.telvifen.ui.control.spinner.DragValueField
import com.telvifen.ui.control.spinner.SpinnerListener
import com.telvifen.ui.control.spinner.ValueChangeEvent
import com.telvifen.ui.event.AdjustmentPhase
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Toolkit
import java.util.Locale
import javax.swing.JLabel
import javax.swing.JTextField
import kotlin.math.roundToLong

/**
 * ドラッグと直接入力で数値を変える欄 (the Swing part of [CSlidableFloat] and [CSlidableInt]).
 *
 * Dragging over the number changes it by [dragRatio] per pixel; a click turns the number into a
 * text field for typing a value, which Enter or leaving the field applies and Escape cancels.
 * Every change is clamped to [minimum]..[maximum] and reported to [changeHandler] with its phase
 * (START_ADJUSTING, ADJUSTING and END_ADJUSTING for a drag, UPDATED_DIRECTLY otherwise); a drag
 * or a typed change first calls [startHandler].
 */
abstract class JSlidableField(mouseDragScale: Float) : DragValueField(mouseDragScale, 1), CSlidableFloat.SliderSource {

    /** 現在値 */
    var number: Double = 0.0
        private set

    /**
     * By default the whole Double range, so nothing is clamped until a range is set.
     */
    var minimum: Double = -Double.MAX_VALUE
    var maximum: Double = Double.MAX_VALUE

    /** 小数点以下の表示桁数 */
    var digits: Int = 3
        set(v) {
            // A negative count is treated as 0.
            field = v.coerceAtLeast(0)
            updateLabel()
        }

    /** 入力欄の小数点以下の桁数 (null: [digits]) */
    var textDigits: Int? = null

    /** ドラッグで値を変えられるか */
    private var slidable = true

    internal var changeHandler: ((old: Double, new: Double, phase: AdjustmentPhase) -> Unit)? = null
    internal var startHandler: (() -> Unit)? = null

    /** Whether the current drag has changed the value yet (for the phase of its events). */
    private var dragChanged = false

    /** Drag steps smaller than one unit of an integer field, kept until they add up. */
    private var dragRest = 0.0

    init {
        setDirty(true)
        updateLabel()
    }

    /** 整数のみを扱うか */
    protected abstract val isInteger: Boolean

    fun setSlidable(b: Boolean) {
        slidable = b
    }

    /** 値を表示するラベル */
    val valueLabel: JLabel
        get() = label

    /** 値の入力欄 (shown in place of the label while a value is typed) */
    fun textField(): JTextField = textField

    private fun normalize(v: Double): Double {
        // A minimum above the maximum (while a range is being changed) wins over it.
        val c = maxOf(minimum, minOf(maximum, v))
        // Rounds after clamping. For example, 2.5 becomes 3 and -2.5 becomes -2.
        return if (isInteger) c.roundToLong().toDouble() else c
    }

    /**
     * 値を設定する. A value that differs from the current one is reported with [phase] unless
     * [notify] is false.
     */
    fun setNumber(v: Double, notify: Boolean, phase: AdjustmentPhase = AdjustmentPhase.UPDATED_DIRECTLY) {
        val old = number
        val n = normalize(v)
        number = n
        updateLabel()
        // An unchanged value is not reported, so setting the same number twice fires at most once.
        if (notify && n != old) fireChanged(old, n, phase)
    }

    private fun fireChanged(old: Double, new: Double, phase: AdjustmentPhase) {
        changeHandler?.invoke(old, new, phase)
        val event = ValueChangeEvent(this)
        for (l in listeners.getListeners(SpinnerListener::class.java)) l.valueChanged(event)
    }

    /** 範囲を設定し、現在値をその中に収める */
    fun setRange(min: Double, max: Double) {
        minimum = min
        maximum = max
        // Reported as UPDATED_DIRECTLY only when the new range moved the current value.
        setNumber(number, true)
    }

    /**
     * An integer field ignores [digits].
     */
    fun format(v: Double): String = if (isInteger) v.roundToLong().toString() else String.format(defaultFormat(), v)

    private fun updateLabel() {
        label.text = format(number)
    }

    // -- drag

    override fun onPressed() {
        dragChanged = false
        // Reset at each press, so a rest left by an earlier drag is not carried into the next.
        dragRest = 0.0
    }

    override fun onDragBegin() {}

    override fun onDragEnd() {}

    override fun onValueChanged(value: Float, commit: Boolean, settle: Boolean) {
        if (!settle) {
            // The drag is over: close it with the value it reached.
            if (dragChanged) changeHandler?.invoke(number, number, AdjustmentPhase.END_ADJUSTING)
            dragChanged = false
            return
        }
        // A field that isn't slidable ignores the steps, but a drag that already changed it still
        // gets its END_ADJUSTING above.
        if (!slidable) return
        var delta = value.toDouble() + dragRest
        if (isInteger) {
            // toLong truncates toward zero, so the rest keeps its sign. For example, steps of 0.6
            // and 0.6 give 1.2: it moves by 1 and keeps 0.2.
            val whole = delta.toLong().toDouble()
            dragRest = delta - whole
            delta = whole
        }
        if (delta == 0.0) return
        val n = normalize(number + delta)
        // At a bound the step changes nothing, so no event is sent and START_ADJUSTING waits for
        // the first real change.
        if (n == number) return
        if (!dragChanged) startHandler?.invoke()
        setNumber(n, true, if (dragChanged) AdjustmentPhase.ADJUSTING else AdjustmentPhase.START_ADJUSTING)
        // Set only after setNumber, so the first change of a drag goes out as START_ADJUSTING and
        // later ones as ADJUSTING.
        dragChanged = true
    }

    // -- typing

    override fun onDragStart() {
        super.onDragStart()
        if (!isEditable || isEditing) return
        isEditing = true
        textField.text = textDigits?.takeIf { !isInteger }?.let { String.format(Locale.ROOT, "%.${it}f", number) }
            ?: if (isInteger) format(number) else String.format(Locale.ROOT, defaultFormat(), number)
        remove(label)
        add(textField, BorderLayout.CENTER)
        revalidate()
        repaint()
        textField.requestFocusInWindow()
        textField.selectAll()
        // Registered only while editing; onCommit removes it.
        Toolkit.getDefaultToolkit().addAWTEventListener(globalListener, AWTEvent.MOUSE_EVENT_MASK)
    }

    override fun onCommit(commit: Boolean, settle: Boolean) {
        super.onCommit(commit, settle)
        // A second commit for the same edit (say Enter, then the focus leaving) returns here, so
        // the value is applied once.
        if (!isEditing) return
        isEditing = false
        Toolkit.getDefaultToolkit().removeAWTEventListener(globalListener)
        if (commit) {
            val typed = textField.text.trim().toDoubleOrNull()
            // Text that isn't a number leaves the value as it was.
            if (typed != null) commitValue(typed.toFloat())
        }
        remove(textField)
        add(label, BorderLayout.CENTER)
        revalidate()
        repaint()
        onEditFinished()
    }

    // -- SliderSource (the typed entry)

    override fun customFormat(): String? = null

    override fun defaultFormat(): String = if (isInteger) "%.0f" else "%.${digits}f"

    override fun value(): Float = number.toFloat()

    override fun isAutoApplyEnabled(): Boolean = false

    override fun setValue(value: Float, update: Boolean) {
        // Not reported to any handler or listener.
        setNumber(value.toDouble(), false)
        if (update) repaint()
    }

    override fun commitValue(value: Float) {
        // Compares the clamped and rounded value, so typing something that ends up equal to the
        // current value calls no handler.
        if (normalize(value.toDouble()) == number) return
        startHandler?.invoke()
        setNumber(value.toDouble(), true)
    }

    override fun onEditFinished() {
        label.requestFocusInWindow()
    }
}
