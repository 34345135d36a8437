/*
 * Callback that makes the slidable int editable and prints its current value, as an int, to
 * standard output.
 */
package com.telvifen.ui.control

internal object PrintIntAction : (CSlidableInt) -> Unit {
    private fun printValue(source: CSlidableInt) {
        source.setEditable(true)

        // 値を取得
        val intValue = source.getValue()
        val value = intValue.toInt()

        // コンソールに表示

        println(value)
    }

    override fun invoke(p1: CSlidableInt) {
        printValue(p1)
    }
}
