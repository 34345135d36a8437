package com.telvifen.ui.control

import com.telvifen.ui.event.DefaultedValue

/**
 * Prints the current int value to standard output. It first marks the source editable.
 */
internal object PrintIntAction : (DefaultedValue<Int>) -> Unit {
    private fun printValue(source: DefaultedValue<Int>) {
        source.setEditable(true)

        // 値を取得
        val intValue = source.getValue()
        val value = intValue.toInt()

        // コンソールに表示

        println(value)
    }

    override fun invoke(p1: DefaultedValue<Int>) {
        printValue(p1)
    }
}
