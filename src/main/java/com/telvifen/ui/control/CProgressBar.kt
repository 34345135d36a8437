/*
 * Wraps a progress bar whose orientation is fixed at construction and forwards minimum, maximum,
 * value and the indeterminate flag to it. Each property has a set...Value function beside it for
 * callers that use the Java form.
 */
package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.CWidget
import javax.swing.SwingConstants

/**
 * プログレスバー.
 *
 * @param horizontal 横向きなら true, 縦向きなら false
 */
open class CProgressBar(horizontal: Boolean = true) : CWidget() {

    @HideInInspector
    val jProgressBar: PrefSizeProgressBar
        get() = jComponent as PrefSizeProgressBar

    init {
        // The orientation is chosen only here, from the constructor flag, and this class offers no
        // way to change it later.
        jComponent = PrefSizeProgressBar(if (horizontal) SwingConstants.HORIZONTAL else SwingConstants.VERTICAL)
    }

    var minimum: Int
        get() = jProgressBar.minimum
        set(v) {
            jProgressBar.minimum = v
        }

    /**
     * Renamed for the JVM because the minimum property's setter already compiles to
     * setMinimum(int); the same clash applies to the other setters below.
     */
    @JvmName("setMinimumValue")
    fun setMinimum(v: Int) {
        minimum = v
    }

    var maximum: Int
        get() = jProgressBar.maximum
        set(v) {
            jProgressBar.maximum = v
        }

    @JvmName("setMaximumValue")
    fun setMaximum(v: Int) {
        maximum = v
    }

    /** 現在値 (between [minimum] and [maximum]) */
    var value: Int
        get() = jProgressBar.value
        set(v) {
            jProgressBar.value = v
        }

    @JvmName("setValueValue")
    fun setValue(v: Int) {
        value = v
    }

    /** 進み具合の分からない処理の表示 (an animation instead of the value) */
    var isIndeterminate: Boolean
        get() = jProgressBar.isIndeterminate
        set(v) {
            jProgressBar.isIndeterminate = v
        }

    @JvmName("setIndeterminateValue")
    fun setIndeterminate(v: Boolean) {
        isIndeterminate = v
    }
}
