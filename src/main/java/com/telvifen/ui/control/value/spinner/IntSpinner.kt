package com.telvifen.ui.control.value.spinner

import com.telvifen.ui.control.JSlidableField

/**
 * 整数のスピナー: a number field changed by dragging over it or by typing a value. It does not
 * change its value itself; each drag step is proposed to the listeners as a relative change, a
 * typed value as an absolute one, and a listener sets the value ([setValue]).
 *
 * @param min 最小値
 * @param max 最大値
 */
class IntSpinner(min: Int, max: Int) : JSlidableField(1f), ValueControl {

    /**
     * A listener added twice is called twice.
     */
    private val valueListeners = ArrayList<ValueListener>()

    /** Drag steps smaller than one, kept until they add up. */
    private var dragRest = 0.0

    override val isInteger: Boolean
        get() = true

    init {
        minimum = min.toDouble()
        maximum = max.toDouble()
    }

    override fun addValueListener(listener: ValueListener) {
        valueListeners.add(listener)
    }

    override fun removeValueListener(listener: ValueListener) {
        valueListeners.remove(listener)
    }

    private fun fire(value: Int, relative: Boolean, adjusting: Boolean) {
        // Iterates a copy, so a listener may add or remove listeners while being told.
        for (l in valueListeners.toList()) l.onValueChanged(this, value, relative, adjusting)
    }

    /**
     * number is whole after normalizing, so toInt loses nothing within the Int range.
     */
    fun getValue(): Int = number.toInt()

    fun getMin(): Int = minimum.toInt()

    fun getMax(): Int = maximum.toInt()

    /** 値を設定する (clamped to the range; listeners are not told). */
    fun setValue(value: Int, update: Boolean) {
        setNumber(value.toDouble(), false)
        if (update) repaint()
    }

    /**
     * Does not call the parent, whose drag state this class does not use.
     */
    override fun onPressed() {
        dragRest = 0.0
    }

    override fun onValueChanged(value: Float, commit: Boolean, settle: Boolean) {
        if (!settle) {
            // The last proposal of a drag is a relative 0 with isAdjusting false.
            fire(0, true, false)
            return
        }
        val delta = value + dragRest
        // Truncates toward zero. For example, 0.6 plus 0.6 proposes +1 and keeps 0.2.
        val whole = delta.toLong()
        dragRest = delta - whole
        if (whole != 0L) fire(whole.toInt(), true, true)
    }

    override fun commitValue(value: Float) {
        // Proposed as typed, without clamping, and toInt drops the fraction (12.7 gives 12). The
        // value itself stays until a listener sets it.
        fire(value.toInt(), false, false)
    }
}
