package com.telvifen.ui.control

import com.telvifen.ui.event.DefaultedValue

/**
 * Prints the current float value to standard output. It first marks the source editable.
 */
internal object PrintFloatAction : (DefaultedValue<Float>) -> Unit {
    private fun printValue(source: DefaultedValue<Float>) {
        source.setEditable(true)

        // 値を取得
        val floatValue = source.getValue()
        val value = floatValue.toFloat()

        // コンソールに表示

        println(value)
    }

    override fun invoke(p1: DefaultedValue<Float>) {
        printValue(p1)
    }
}
