package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.type.CIcon
import com.telvifen.type.CRect
import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.alignment.LabelHorizontalAlignment
import com.telvifen.ui.alignment.VerticalAlignment
import com.telvifen.ui.alignment.VerticalAlignmentAlt
import com.telvifen.ui.swingImpl.SizedLabel
import java.awt.Graphics

/**
 * ラベル (text and / or an icon). Properties that callers also use in the Java form
 * (`getText()`, `setTextColor(c)`, ...) have a function of that name beside them.
 */
open class CLabel : CWidget {

    @HideInInspector
    val jLabel: JLabelEx
        /**
         * This is renamed so that getJLabel() below can keep its plain Java name.
         */
        @JvmName("jLabelValue") get() = jComponent as JLabelEx

    fun getJLabel(): JLabelEx = jLabel

    init {
        // Init runs before the constructor bodies, so text and icon can be set there.
        jComponent = JLabelEx()
    }

    constructor() : super()

    /**
     * @param text 表示する文字
     * @param icon 表示するアイコン
     */
    constructor(text: String?, icon: CIcon? = null) : super() {
        // A null text keeps the label's initial text.
        if (text != null) this.text = text
        if (icon != null) this.icon = icon
    }

    /** @param icon 表示するアイコン（文字なし） */
    constructor(icon: CIcon) : this(null, icon)

    /** 表示する文字 */
    open var text: String
        get() = jLabel.text ?: ""
        set(v) {
            jLabel.text = v
        }

    /**
     * getText and setText clash with the accessors of text on the JVM, so they get other Java
     * names.
     */
    @JvmName("getTextValue")
    fun getText(): String = text

    @JvmName("setTextValue")
    fun setText(v: String?) {
        // Null is stored as "".
        text = v ?: ""
    }

    /** 表示するアイコン. The CIcon given is kept, so the getter returns the same object. */
    var icon: CIcon? = null
        set(v) {
            field = v
            // A null CIcon removes the icon from the label.
            jLabel.icon = v?.jIcon
        }

    @JvmName("setIconValue")
    fun setIcon(v: CIcon?) {
        icon = v
    }

    /** 文字の色 */
    var textColor: CColor
        get() = foregroundColor
        set(v) {
            foregroundColor = v
        }

    @JvmName("getTextColorValue")
    fun getTextColor(): CColor = textColor

    /**
     * This has the same signature as the setter of textColor, hence the other Java name.
     */
    @JvmName("setTextColorValue")
    fun setTextColor(v: CColor) {
        textColor = v
    }

    /** 文字の色 (the spelling some callers use) */
    var forgroundColor: CColor
        get() = foregroundColor
        set(v) {
            foregroundColor = v
        }

    @JvmName("setForgroundColorValue")
    fun setForgroundColor(v: CColor) {
        foregroundColor = v
    }

    @JvmName("setFontValue")
    fun setFont(v: CFont) {
        font = v
    }

    /** 文字の大きさ (of the current font) */
    var fontSize: Int
        get() = jLabel.font.size
        set(v) {
            // deriveFont keeps the family and style, so size 14 gives the same font at 14.0f, and
            // only whole sizes can be set here.
            jLabel.font = jLabel.font.deriveFont(v.toFloat())
        }

    @JvmName("setFontSizeValue")
    fun setFontSize(v: Int) {
        fontSize = v
    }

    /** 透明か否か (the Swing opaque flag, as [isOpaque]) */
    @set:JvmName("setOpaque_")
    var opaque: Boolean
        get() = jLabel.isOpaque
        set(v) {
            // When true, the label fills its background, and when false, the parent shows through.
            jLabel.isOpaque = v
        }

    /** 中身の横方向の配置 */
    var horizontalAlignment: HorizontalAlignment
        get() = HorizontalAlignment.fromSwingConstant(jLabel.horizontalAlignment)
        set(v) {
            jLabel.horizontalAlignment = v.toSwingConstant()
        }

    /**
     * The alignment setters below all share the signatures of their property setters, so each gets
     * a "Value" Java name.
     */
    @JvmName("setHorizontalAlignmentValue")
    fun setHorizontalAlignment(v: HorizontalAlignment) {
        horizontalAlignment = v
    }

    /** 中身の縦方向の配置 */
    var verticalAlignment: VerticalAlignment
        get() = VerticalAlignment.fromSwingConstant(jLabel.verticalAlignment)
        set(v) {
            jLabel.verticalAlignment = v.toSwingConstant()
        }

    @JvmName("setVerticalAlignmentValue")
    fun setVerticalAlignment(v: VerticalAlignment) {
        verticalAlignment = v
    }

    /** アイコンに対する文字の横方向の位置 */
    var horizontalTextPosition: LabelHorizontalAlignment
        get() = LabelHorizontalAlignment.fromSwingConstant(jLabel.horizontalTextPosition)
        set(v) {
            jLabel.horizontalTextPosition = v.toSwingConstant()
        }

    @JvmName("setHorizontalTextPositionValue")
    fun setHorizontalTextPosition(v: LabelHorizontalAlignment) {
        horizontalTextPosition = v
    }

    /** アイコンに対する文字の縦方向の位置 */
    var verticalTextPosition: VerticalAlignmentAlt
        get() = VerticalAlignmentAlt.fromSwingConstant(jLabel.verticalTextPosition)
        set(v) {
            jLabel.verticalTextPosition = v.toSwingConstant()
        }

    @JvmName("setVerticalTextPositionValue")
    fun setVerticalTextPosition(v: VerticalAlignmentAlt) {
        verticalTextPosition = v
    }

    /**
     * 文字とアイコンを省略せずに表示できる幅 (the look and feel's preferred width, whatever
     * preferred width was set).
     */
    val enoughWidth: Int
        get() = jLabel.ui?.getPreferredSize(jLabel)?.width ?: jLabel.preferredSize?.width ?: 0

    @JvmName("setRectValue")
    fun setRect(v: CRect) {
        rect = v
    }

    /**
     * 文字の下に描く処理を設定する (called with the label's Graphics before the text is drawn);
     * null removes it.
     */
    fun setOnPrePaint(f: ((Graphics?) -> Unit)?) {
        // The label is repainted so that the new function, or its removal, shows at once.
        jLabel.prePaint = f
        jLabel.repaint()
    }

    override fun toString(): String = "CLabel( text='$text' ) "

    /** The Swing label of [CLabel]: a [SizedLabel] that can paint under its text. */
    class JLabelEx : SizedLabel() {
        var prePaint: ((Graphics?) -> Unit)? = null

        override fun paintComponent(g: Graphics?) {
            val f = prePaint
            if (f != null) {
                // The function draws on a copy, so its changes to color, clip or transform do not
                // reach the label's own painting, and the copy is disposed even when it throws.
                val g2 = g?.create()
                try {
                    f(g2)
                } finally {
                    g2?.dispose()
                }
            }
            // The text and icon are painted after the function, so they appear over its drawing.
            super.paintComponent(g)
        }
    }
}
