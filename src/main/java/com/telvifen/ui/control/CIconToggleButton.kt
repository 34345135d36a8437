package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CIcon
import com.telvifen.ui.swingImpl.ToggleButtonEx

/**
 * アイコンのトグルボタン. Each click flips the selected state, which the button shows pressed (or
 * with its selected icon).
 */
open class CIconToggleButton : CAbstractButton {

    @HideInInspector
    val jButton: ToggleButtonEx
        /**
         * This is renamed so that getJButton() below can keep its plain Java name.
         */
        @JvmName("jButtonValue") get() = jComponent as ToggleButtonEx

    fun getJButton(): ToggleButtonEx = jButton

    init {
        jComponent = ToggleButtonEx().apply {
            // The same client property as CIconButton gives this button the same flat look.
            putClientProperty("JButton.buttonType", "toolBarButton")
        }
    }

    constructor() : super()

    /**
     * @param icon ボタンに表示するアイコン
     */
    constructor(icon: CIcon?) : super() {
        // A null icon leaves the button without an icon.
        if (icon != null) this.icon = icon
    }

    override fun toString(): String = "CIconToggleButton( icon=$icon, selected=$isSelected ) "
}
