package com.telvifen.ui.FlatLaF

import java.awt.Color
import java.awt.Font
import javax.swing.UIManager

/**
 * Look and feel の既定値 (UIManager) から色・フォント・数値を引く.
 * Every lookup returns null for a key the current look and feel does not define.
 */
object ColorUtils {
    val instance get() = this

    /** 色を引く (the UIManager instance as it is) */
    @JvmStatic
    fun getColor(key: String): Color? = UIManager.getColor(key)

    /**
     * The same lookup under another name. These three return the look and feel's own instance, not
     * a copy.
     */
    @JvmStatic
    fun findColor(key: String): Color? = UIManager.getColor(key)

    @JvmStatic
    fun uiColor(key: String): Color? = UIManager.getColor(key)

    /**
     * 色を新しいインスタンスとして引く. The copy is a plain Color, not a UIResource, so Swing keeps
     * it when the look and feel is updated.
     */
    @JvmStatic
    fun createColor(key: String): Color? = UIManager.getColor(key)?.let { Color(it.rgb, true) }

    /** 既定の色 (the label text colour) */
    @JvmStatic
    fun defaultColor(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK

    @JvmStatic
    fun getDefaultColor(): Color = defaultColor()

    /** テーマに定義のない色の代わり: a mid grey that reads on light and dark themes alike */
    @JvmStatic
    fun fallbackColor(): Color = FALLBACK

    @JvmStatic
    fun getFallbackColor(): Color = FALLBACK

    private val FALLBACK = Color(128, 128, 128)

    /**
     * A value that is not a Number gives null. A fractional value is truncated, so 2.7 gives 2.
     */
    @JvmStatic
    fun getInt(key: String): Int? = (UIManager.get(key) as? Number)?.toInt()

    @JvmStatic
    fun getFloat(key: String): Float? = (UIManager.get(key) as? Number)?.toFloat()

    @JvmStatic
    fun getFont(key: String): Font? = UIManager.getFont(key)

    @JvmStatic
    fun getUIValue(key: String): Any? = UIManager.get(key)

    @JvmStatic
    fun getUiDefault(key: String): Any? = UIManager.get(key)

    /**
     * [a] と [b] を混ぜる. [ratio] is the share of [b]: 0 gives [a], 1 gives [b]; alpha is mixed
     * too.
     */
    @JvmStatic
    fun blend(a: Color, b: Color, ratio: Float = 0.5f): Color {
        // Ratios outside 0..1 are clamped. Example: blend(black, white, 0.3) gives 0 + 255 * 0.3 =
        // 76.5, truncated to 76 per channel, with alpha 255.
        val r = ratio.coerceIn(0f, 1f)
        fun mix(x: Int, y: Int) = (x + (y - x) * r).toInt().coerceIn(0, 255)
        return Color(mix(a.red, b.red), mix(a.green, b.green), mix(a.blue, b.blue), mix(a.alpha, b.alpha))
    }

    /** 既定フォントの大きさ */
    @JvmStatic
    fun defaultSizeOrNull(): Int? = (UIManager.getFont("defaultFont") ?: UIManager.getFont("Label.font"))?.size

    /** The look and feel's monospaced font in the given size and style. */
    @JvmStatic
    fun monospacedFontOrNull(size: Int, bold: Boolean, italic: Boolean): Font? =
        UIManager.getFont("monospaced.font")?.deriveFont(style(bold, italic), size.toFloat())

    /** The look and feel's default (dialog) font in the given size and style. */
    @JvmStatic
    fun dialogFontOrNull(size: Int, bold: Boolean, italic: Boolean): Font? =
        (UIManager.getFont("defaultFont") ?: UIManager.getFont("Label.font"))?.deriveFont(style(bold, italic), size.toFloat())

    /**
     * Example: bold and italic give Font.BOLD or Font.ITALIC = 3; neither gives Font.PLAIN (0).
     */
    private fun style(bold: Boolean, italic: Boolean): Int =
        (if (bold) Font.BOLD else 0) or (if (italic) Font.ITALIC else 0)
}
