/*
 * Renders a fixed set of ASCII characters side by side into one single-row image and records each
 * character's cell rectangle, indexed by its character code, so text can be drawn from one
 * texture. Reading texture re-renders while the dirty flag is set, then wraps the image in a
 * texture the first time and caches it. render clears the flag. Three lazily created shared
 * instances at different font sizes mark their texture for preloading.
 */
package com.telvifen.cubism.view.statistics

import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.util.FontFactory
import java.awt.RenderingHints

internal class AsciiTextAtlas(val font: CFont = FontFactory.monospacedFont(12)) {
  // General
  private val characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\"#$%&'()=~|-`{}[]@+*<>?/_.,:;\t "

  /**
   * Indexed by character code, so 128 slots cover 7-bit ASCII; codes not in characters stay null.
   */
  internal val glyphs = arrayOfNulls<Glyph>(128)
  internal var image: CWritableImage = CWritableImage.empty()
    private set

  private var textureCache: GTexture2D? = null

  /** 文字のテクスチャ(必要なら再描画して生成する) */
  internal val texture: GTexture2D
    get() {
      if (dirty) {
        render()
      }

      if (textureCache == null) {
        val texture = GTexture2D(CImageResource(image, null, true))
        texture.name = "AsciiTextTexture_$font"
        textureCache = texture
      }

      return textureCache!!
    }

  /** テキストカラー */
  private var textColor = CColor.defaultColor()

  /** アンチエイリアスが有効かどうか */
  private var antialias = false

  // Cache data
  /** テキストの文字がリセットされ、再度レンダリングが必要かどうか */
  private var dirty = true

  // Garbage data
  private val glyphMap = HashMap<Char, Glyph>()

  internal fun render(): CWritableImage {
    // setup
    val maxCharWidth = font.size.toInt() / 2 + 4

    // Each character gets a fixed-width cell, so for font size 12 a cell is 10 pixels wide and the
    // image is 20 pixels high.
    val width = maxCharWidth * characters.length
    val height = font.size.toInt() + 8

    image = CWritableImage(width, height)

    // clear
    image.fill(0)

    // draw
    val graphics = image.graphics

    graphics.setColor(textColor)
    graphics.setFont(font)

    val metrics = graphics.graphics.fontMetrics

    // Using the maximum ascent as the baseline keeps the tallest glyphs inside the top of the row.
    val h = metrics.maxAscent

    // For size 12, step is 8, so character i is drawn at x = 1 + 10i and its bounds span 10i to
    // 10i + 10, matching maxCharWidth.
    val step = font.size.toInt() / 2 + 2

    if (antialias) {
      graphics.enableAntialias()
      graphics.setRenderingHint(
        RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON
      )
    } else {
      graphics.disableAntialias()
    }

    for ((i, c) in characters.withIndex()) {
      val inflate = 2f
      val actualBorder = step + inflate

      val r = GRectF(actualBorder * i, 0f, step + inflate, height.toFloat())

      graphics.graphics.drawString(c.toString(), 1 + (step + 2) * i, h)

      // The check runs only with assertions enabled; a code of 128 or more would overflow glyphs.
      assert(c in '\u0000'..'\u007f')
      glyphs[c.toInt()] = Glyph(c, r)
    }

    graphics.dispose()
    // Clearing the flag stops the texture getter from rendering again.
    dirty = false

    return image
  }

  class Glyph(private val character: Char, val bounds: GRectF) {}

  companion object {
    internal val small: AsciiTextAtlas by lazy { AsciiTextAtlas(FontFactory.monospacedFont(10)).also { it.texture.preload = true } }
    internal val medium: AsciiTextAtlas by lazy { AsciiTextAtlas(FontFactory.monospacedFont(12)).also { it.texture.preload = true } }
    private val large: AsciiTextAtlas by lazy { AsciiTextAtlas(FontFactory.monospacedFont(14)).also { it.texture.preload = true } }
  }
}
