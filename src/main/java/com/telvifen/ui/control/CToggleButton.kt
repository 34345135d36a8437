/*
 * A text toggle button whose Swing component is a ToggleButtonEx created in the init block;
 * jToggleButton casts it back, while the text and selected state come from the CAbstractButton
 * base.
 */
package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.swingImpl.ToggleButtonEx

/**
 * 文字のトグルボタン. Each click flips the selected state.
 */
open class CToggleButton : CAbstractButton {

    @HideInInspector
    val jToggleButton: ToggleButtonEx
        get() = jComponent as ToggleButtonEx

    init {
        jComponent = ToggleButtonEx()
    }

    constructor() : super()

    /**
     * @param text ボタンに表示する文字
     */
    constructor(text: String) : super() {
        this.text = text
    }

    override fun toString(): String = "CToggleButton( text='$text', selected=$isSelected ) "
}
