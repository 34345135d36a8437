/*
 * Builds CFont wrappers around AWT fonts and measures how wide a string draws. The monospaced and
 * dialog fonts first ask ColorUtils for a font and fall back to a plain AWT font built by the
 * private createFont. The other families go straight to createFont. Every size parameter defaults
 * to defaultSize. measureTextWidth lends measureWidth a Graphics from a shared scratch image when
 * the caller has none.
 */
package com.telvifen.util

import app.text.Messages
import com.telvifen.type.CFont
import com.telvifen.ui.FlatLaF.ColorUtils
import java.awt.Font
import java.awt.Graphics
import java.awt.image.BufferedImage

object FontFactory {
    @JvmField val instance: FontFactory = this

	private val scratchImage = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)

	/**
	 * Computed once, on first access: ColorUtils' size if it is non-null, else 12. After that,
	 * every default size stays fixed.
	 */
	val defaultSize: Int by lazy { ColorUtils.defaultSizeOrNull() ?: 12 }

	fun monospacedFont(
		size: Int = defaultSize,
		bold: Boolean = false,
		italic: Boolean = false,
	): CFont {
		// The fallback uses AWT's logical "Monospaced" family with the same size and style flags.
		val font = ColorUtils.monospacedFontOrNull(size, bold, italic) ?: createFont("Monospaced", size, bold, italic)
		return CFont(font)
	}

	fun dialogFont(
		size: Int = defaultSize,
		bold: Boolean = false,
		italic: Boolean = false,
	): CFont {
		val font = ColorUtils.dialogFontOrNull(size, bold, italic) ?: createFont("Dialog", size, bold, italic)
		return CFont(font)
	}

	/**
	 * getDialogFont, defaultFont and createFont(size) all end in dialogFont, so they share its
	 * ColorUtils lookup. koreanFont and chineseFont always give non-bold, non-italic fonts.
	 */
	fun getDialogFont(size: Int = defaultSize, bold: Boolean = false): CFont = dialogFont(size, bold)

	fun defaultFont(size: Int = defaultSize): CFont = dialogFont(size)

	fun koreanFont(size: Int = defaultSize): CFont = malgunGothicFont(size)

	fun chineseFont(size: Int = defaultSize): CFont = gothicFont(size)

	fun sansSerifFont(
		size: Int = defaultSize,
		bold: Boolean = false,
		italic: Boolean = false,
	): CFont {
		return CFont(createFont("SansSerif", size, bold, italic))
	}

	fun malgunGothicFont(
		size: Int = defaultSize,
		bold: Boolean = false,
		italic: Boolean = false,
	): CFont {
		return CFont(createFont("Malgun Gothic", size, bold, italic))
	}

	fun gothicFont(
		size: Int = defaultSize,
		bold: Boolean = false,
		italic: Boolean = false,
	): CFont {
		return CFont(createFont(Messages.identity("黑体"), size, bold, italic))
	}

	private fun createFont(
		name: String,
		size: Int,
		bold: Boolean,
		italic: Boolean,
	): Font {
		// The style flags are separate bits, so adding them combines them. Bold plus italic gives
		// BOLD|ITALIC, and neither gives 0, which is Font.PLAIN.
		var addStyle = 0
		if (bold) addStyle += Font.BOLD
		if (italic) addStyle += Font.ITALIC
		return Font(name, addStyle, size)
	}

	/**
	 * Returns 0 if any argument is null. Otherwise the width comes from the font metrics' string
	 * bounds, which can be fractional, narrowed to Float.
	 */
	fun measureWidth(g: Graphics?, font: Font?, s: String?): Float {
		if (g == null) return 0f
		if (font == null) return 0f
		if (s == null) return 0f

		return g.getFontMetrics(font).getStringBounds(s, g).width.toFloat()
	}

	fun measureTextWidth(font: Font?, s: String?): Float {
		if (font == null) return 0f
		if (s == null) return 0f
		// 即時破棄前提で計測専用スクラッチ画像を使う
		val g = scratchImage.createGraphics()
		val w = measureWidth(g, font, s)
		// Only the per-call graphics is released; the scratch image is kept for the next
		// measurement.
		g.dispose()
		return w
	}

	/** 既定のフォント（[defaultFont]）の大きさ [size] のもの */
	fun createFont(size: Int): CFont = defaultFont(size)
}
