package com.telvifen.ui.control.value.spinner

/**
 * 値を操作するコントロール: it proposes changes of its value to its listeners
 * ([ValueListener]), which decide the value to set.
 */
interface ValueControl {
    /**
     * The control keeps its value until a listener sets it.
     */
    fun addValueListener(listener: ValueListener)

    fun removeValueListener(listener: ValueListener)
}
