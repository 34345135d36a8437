/*
 * Renders a string into an antialiased ARGB image sized from font metrics. It shows that image as
 * an uninverted image entity whose quad matches the image size.
 */
package com.telvifen.graphics3d.geometry

import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.type.CFont
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * 文字列を画像にして描く。原点が文字列の左上で、1ピクセルが1単位。
 */
class GTextEntity(val text: String, val font: CFont, color: Color = Color.WHITE) :
    GImageEntity(text, GTexture2D(CImageResource(renderText(text, font, color), text, true)), false, null) {

    companion object {
        /**
         * This function sits in the companion so it can run inside the superclass constructor
         * argument, before any instance exists.
         */
        private fun renderText(text: String, font: CFont, color: Color): CWritableImage {
            val jFont = font.jFont
            val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
            val metrics = probe.createGraphics().let { g ->
                g.font = jFont
                g.fontMetrics.also { g.dispose() }
            }
            // Both sizes are at least 1, so an empty string still yields a 1×1 image.
            val width = maxOf(1, metrics.stringWidth(text))
            val height = maxOf(1, metrics.height)
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            val g = image.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.font = jFont
            g.color = color
            // Drawing at the ascent puts the top of the text at row 0 of the image.
            g.drawString(text, 0, metrics.ascent)
            g.dispose()
            return CWritableImage(image)
        }
    }
}
