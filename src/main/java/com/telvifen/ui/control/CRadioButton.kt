package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.swingImpl.SizedRadioButton

/**
 * ラジオボタン. Put the buttons of one choice into a [CButtonGroup] ([buttonGroup]).
 */
open class CRadioButton : CAbstractButton {

    @HideInInspector
    val jRadioButton: SizedRadioButton
        @JvmName("jRadioButtonValue") get() = jComponent as SizedRadioButton

    fun getJRadioButton(): SizedRadioButton = jRadioButton

    init {
        // Init runs before the constructor bodies, so text and selection can be set there.
        jComponent = SizedRadioButton()
    }

    constructor() : super()

    /**
     * @param text ボタンの横に表示する文字
     * @param selected 最初の選択状態
     */
    constructor(text: String?, selected: Boolean = false) : super() {
        if (text != null) this.text = text
        // This is set even when false, so the starting state is always the one given.
        isSelected = selected
    }

    override fun toString(): String = "CRadioButton( text='$text', selected=$isSelected ) "
}
