/*
 * Builds a textured quad mesh for an ASCII string from a glyph atlas. updateMesh walks the text
 * and moves a pen forward by each glyph's width. It emits one quad for each visible glyph, with
 * UVs cut from the atlas image. Changing text has no visible effect until updateMesh runs.
 */
package com.telvifen.cubism.view.statistics

import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders

/**
 * ASCII の文字列を、文字画像の表 [atlas] から1文字ずつ四角を並べて描く（画像を作り直さないので速い）。
 * 原点が1行目の左上で、改行で次の行へ進む。表にない文字は空白として進める。
 */
class GAsciiTextEntity internal constructor(name: String, private val atlas: AsciiTextAtlas) :
    GSimpleMeshEntity(name, GMaterial(name).apply { shader = BuiltinShaders.simpleTextureTransparent }) {

    /** 描く文字列（[updateMesh] で反映する） */
    var text: String = ""

    init {
        // The texture is bound here so the material already has it before the first updateMesh.
        meshRenderer.curMaterial.mainTexture = atlas.texture
    }

    /**
     * [text] からメッシュを作り直す。
     */
    fun updateMesh() {
        val texture = atlas.texture
        // This is read again on each rebuild, so the material takes whatever texture the atlas
        // returns now.
        meshRenderer.curMaterial.mainTexture = texture
        val imageWidth = atlas.image.width.toFloat()
        val imageHeight = atlas.image.height.toFloat()
        // Each newline moves down by the full height of the atlas image.
        val lineHeight = imageHeight
        val positions = ArrayList<Float>()
        val uvs = ArrayList<Float>()
        val indices = ArrayList<Int>()
        var x = 0f
        var y = 0f
        for (c in text) {
            if (c == '\n') {
                x = 0f
                y += lineHeight
                continue
            }
            // A code past the end of the glyph table gives null, so that character draws nothing.
            val glyph = if (c.code < atlas.glyphs.size) atlas.glyphs[c.code] else null
            // The pen falls back to the space glyph's width, then to half the line height. For
            // example, in a 16-tall atlas with no space glyph, the step is 8.
            val advance = glyph?.bounds?.width ?: (atlas.glyphs[' '.code]?.bounds?.width ?: lineHeight / 2)
            // A space only moves the pen; it gets no quad.
            if (glyph != null && c != ' ') {
                val b = glyph.bounds
                val base = positions.size / 3
                positions += listOf(x, y, 0f, x + b.width, y, 0f, x, y + b.height, 0f, x + b.width, y + b.height, 0f)
                val u0 = b.x / imageWidth
                val u1 = (b.x + b.width) / imageWidth
                val v0 = b.y / imageHeight
                // The UVs are the glyph rectangle divided by the image size, with v growing
                // downward like y.
                val v1 = (b.y + b.height) / imageHeight
                uvs += listOf(u0, v0, u1, v0, u0, v1, u1, v1)
                indices += listOf(base, base + 1, base + 2, base + 1, base + 3, base + 2)
            }
            x += advance
        }
        meshContainer.mesh = GMesh3().apply {
            this.positions = positions.toFloatArray()
            this.uvs = uvs.toFloatArray()
            this.indices = indices.toIntArray()
        }
    }
}
