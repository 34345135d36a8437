/*
 * Callback that makes the slidable float editable and prints its current value, as a float, to
 * standard output.
 */
package com.telvifen.ui.control

internal object PrintFloatAction : (CSlidableFloat) -> Unit {
    private fun printValue(source: CSlidableFloat) {
        source.setEditable(true)

        // 値を取得
        val floatValue = source.getValue()
        val value = floatValue.toFloat()

        // コンソールに表示

        println(value)
    }

    override fun invoke(p1: CSlidableFloat) {
        printValue(p1)
    }
}
