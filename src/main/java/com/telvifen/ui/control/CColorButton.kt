/*
 * Button that shows a color swatch instead of text or an icon. Setting color stores it on the
 * Swing button, which resets its fixed size and repaints. paintComponent draws a checker
 * background for translucent colors, then the fill, then a border. An optional lambda receives
 * click events.
 */
package com.telvifen.ui.control

import com.formdev.flatlaf.util.UIScale
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.IUserPreferredSize
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.GraphicsUtils

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics

import javax.swing.JButton

/**
 * 色のボタン
 * 色の情報を表示するのみでクリックは無視される
 * アクションを指定して、ボタンが押されたときに色選択メニューを表示するようなことはできるが
 * 現状でこのクラスにそのような機能はない
 */
open class CColorButton : CAbstractButton {

    @HideInInspector
    val jColorButton: JColorButton
        get() = this.jComponent as JColorButton

    var color: CColor
        get() = CColor(jColorButton.color)
        @JvmName("colorValue") set(c) {
            jColorButton.color = c.jColor
        }

    init {
        this.jComponent = JColorButton()
        // The white background is set once here; the swatch itself is painted from color.
        jColorButton.background = Color.white
    }

    constructor() : super()

    /**
     * @param c 色
     * @param f ボタンが押されたとき実行されるラムダ式
     */
    constructor(
        c: CColor,
        f: ((ActionEventWrapper) -> Unit)? = null
    ) : super() {
        // The listener is attached before the color is set. If f is null, clicks do nothing beyond
        // default Swing behavior.
        if( f != null ) {
            jAbstractButton.addActionListener{ f(ActionEventWrapper(it)) }
        }
        jColorButton.color = c.jColor
    }

    fun setColor(c: CColor) {
        color = c
    }

    override fun toString(): String {
        return "CColorButton( c='${jColorButton.color}' ) "
    }

    class JColorButton : JButton(), IUserPreferredSize {
        /**
         * Each assignment runs initUi and repaint, so the next paint shows the new color. init
         * assigns RED again so this setter runs at construction.
         */
        var color: Color = Color.RED
            set(a1) {
                field = a1
                initUi()
                repaint()
            }

        init {
            color = Color.RED
            initUi()
        }

        private fun initUi() {
            // The preferred size is reset to 20x18 on every color change, not only once.
            preferredSize = Dimension(20, 18)
            isBorderPainted = false
            isContentAreaFilled = false
            isFocusable = false
        }

        override fun paintComponent(g: Graphics) {
            // Any alpha below 255 gets a checker background first, so the translucency can be seen
            // through the fill.
            if (color.alpha != 255) {
                // 半透明の色の下地を描く
                GraphicsUtils.drawTransparencyBackground(g, 1, 1, width - 2, height - 2, GraphicsUtils.TransparencyTarget.COLOR_BUTTON)
            }
            g.color = color
            // The fill and border are inset by one pixel on each side of the component.
            g.fillRect(1, 1, width - 2, height - 2)
            HiDPIUtils.applyRenderingHints(g)
            // The border color is chosen by the current theme from the fill color.
            g.color = FlatLaFCommon.theme.getBorderColor(color)
            g.drawRect(1, 1, width - 2, height - 2)
        }

        /**
         * Both user sizes default to -1 and are passed to resolveSize with the scaled default
         * size.
         */
        override var userPrefW: Int = -1

        override var userPrefH: Int = -1

        override fun getPreferredSize(): Dimension? {
            // The fixed 20x18 size is in unscaled pixels; it grows with the UI scale.
            return resolveSize(super.getPreferredSize()?.let { UIScale.scale(it) })
        }

    }

    companion object {
        @JvmStatic
        fun main(ss: Array<String>) {
            CButton( "hello" ).showDebug("hello frame")
        }
    }

}
