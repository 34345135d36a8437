package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CIcon
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.swingImpl.UserSizeButton
import java.awt.Graphics
import javax.swing.Icon

/**
 * アイコンのボタン. A flat tool bar style button; a selected button is drawn pressed, so it can
 * also show an on/off state.
 */
open class CIconButton : CAbstractButton {

    @HideInInspector
    val jButton: IconJButton
        /**
         * This is renamed so that getJButton() below can keep its plain Java name.
         */
        @JvmName("jButtonValue") get() = jComponent as IconJButton

    fun getJButton(): IconJButton = jButton

    init {
        // Init runs before the constructor bodies, so jButton already exists when the icon is set.
        jComponent = IconJButton()
    }

    constructor() : super()

    /**
     * @param icon ボタンに表示するアイコン
     * @param f ボタンが押されたときの処理
     */
    constructor(icon: CIcon?, f: ((ActionEventWrapper) -> Unit)? = null) : super() {
        if (icon != null) this.icon = icon
        if (f != null) addOnAction(f)
    }

    /**
     * @param icon ボタンに表示するSwingのアイコン
     * @param f ボタンが押されたときの処理
     */
    constructor(icon: Icon, f: ((ActionEventWrapper) -> Unit)? = null) : this(CIcon(icon), f)

    /**
     * ボタンの中身 (the icon) の下に描く処理を設定する; null removes it.
     */
    fun setPaintEvent(event: ((Graphics?) -> Unit)?) {
        jButton.paintEvent = event
        jButton.repaint()
    }

    override fun toString(): String = "CIconButton( icon=$icon ) "

    /**
     * The Swing button of [CIconButton]: a tool bar button that paints [paintEvent] first, then the
     * look and feel's button over it.
     */
    class IconJButton : UserSizeButton() {
        var paintEvent: ((Graphics?) -> Unit)? = null

        init {
            // This FlatLaf client property gives the flat tool bar button style.
            putClientProperty("JButton.buttonType", "toolBarButton")
        }

        override fun paintComponent(g: Graphics?) {
            val event = paintEvent
            if (event != null) {
                // The event draws on a copy, so color, clip or transform changes do not reach the
                // button, and the copy is disposed even if the event throws.
                val g2 = g?.create()
                try {
                    event(g2)
                } finally {
                    g2?.dispose()
                }
            }
            // The button is painted after the event, so the event's drawing stays beneath it.
            super.paintComponent(g)
        }
    }
}
