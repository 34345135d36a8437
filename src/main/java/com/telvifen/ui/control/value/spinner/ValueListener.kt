package com.telvifen.ui.control.value.spinner

/**
 * [ValueControl] の値の変更の提案を受け取るリスナー.
 */
interface ValueListener {
    /**
     * @param source 提案したコントロール
     * @param newValue 新しい値, or the change to add to the current value when [isRelative]
     * @param isRelative [newValue] が現在値からの差か
     * @param isAdjusting ドラッグの途中か (false for the last proposal of a drag and for a typed value)
     */
    fun onValueChanged(source: ValueControl, newValue: Any, isRelative: Boolean, isAdjusting: Boolean)
}
