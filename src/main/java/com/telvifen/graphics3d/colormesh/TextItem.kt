/*
 * Draws a string as a textured rectangle with the transparent texture shader. update applies the
 * key's sorting state, disposes the previous texture, renders the text with AWT into an ARGB
 * image, wraps it in a new GTexture2D and records the image's pixel size. layout then builds the
 * quad and takes that size when no positive size is given, so it should run after update.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.texture.GTexture2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * 文字列を画像にして矩形に描く。同じキー（文字列・フォント・色）の間は画像を作り直さない。
 */
class TextItem : DrawItem<TextKey> {

    private val meshEntity = GSimpleMeshEntity("tmp", GMaterial().also { it.shader = BuiltinShaders.simpleTextureTransparent })

    private var texture: GTexture2D? = null
    /**
     * Pixel size of the last rendered text image, 1 × 1 before the first update.
     */
    private var imageWidth = 1
    private var imageHeight = 1

    override val entity: GEntity
        get() = meshEntity

    override fun update(key: TextKey) {
        meshEntity.entityName = key.text
        meshEntity.enabled = true
        meshEntity.meshRenderer.sortingLayer = key.sortingLayer
        meshEntity.meshRenderer.orderInLayer = key.orderInLayer
        // Each update creates a new texture, so the old one is disposed first to release it.
        texture?.dispose()
        val image = renderText(key)
        imageWidth = image.width
        imageHeight = image.height
        texture = GTexture2D(CImageResource(CWritableImage(image), key.text, true))
        meshEntity.meshRenderer.curMaterial.mainTexture = texture
    }

    override fun release() {
        // The texture stays allocated while disabled and is only disposed by the next update.
        meshEntity.enabled = false
    }

    /**
     * 文字列を (x, y) を左上とする width × height の枠に置く（枠が0以下なら画像の大きさ）。
     */
    fun layout(x: Float, y: Float, width: Float, height: Float) {
        val w = if (width > 0f) width else imageWidth.toFloat()
        val h = if (height > 0f) height else imageHeight.toFloat()
        meshEntity.meshContainer.mesh = GMesh3().apply {
            // Corners are top-left, top-right, bottom-left, bottom-right, and indices 0,1,2 and
            // 1,3,2 split them into two triangles. For example, layout(10, 20, 0, 0) with a 40 ×
            // 16 image spans x 10..50 and y 20..36, with uv (0, 0) at the top-left.
            positions = floatArrayOf(x, y, 0f, x + w, y, 0f, x, y + h, 0f, x + w, y + h, 0f)
            uvs = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
            indices = intArrayOf(0, 1, 2, 1, 3, 2)
        }
    }

    private fun renderText(key: TextKey): BufferedImage {
        val font = key.font.jFont
        // A throwaway 1 × 1 image supplies a Graphics2D only to measure the font before the real
        // image size is known.
        val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
        probe.font = font
        val metrics = probe.fontMetrics
        probe.dispose()
        // maxOf(1, …) keeps both sizes at least 1, because BufferedImage rejects a zero width or
        // height, for example for an empty string.
        val image = BufferedImage(maxOf(1, metrics.stringWidth(key.text)), maxOf(1, metrics.height), BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.font = font
        g.color = key.color.jColor
        // Drawing at the ascent puts the baseline so that the tops of the glyphs reach y = 0.
        g.drawString(key.text, 0, metrics.ascent)
        g.dispose()
        return image
    }
}
