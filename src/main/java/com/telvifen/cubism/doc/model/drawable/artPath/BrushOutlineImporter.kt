/*
 * Adds a model image to a brush as a new texture input and makes it the current input. It then
 * scans the image for rows that hold any nonzero alpha and uses them to set the brush's vertical
 * UV band. Finally it pushes the texture to the line through ArtPathBrushUpdater. The input must
 * be current before that last call, because the updater reads the current input.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_ModelImage
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage

/**
 * モデル画像をブラシのテクスチャの入力にし、画像の不透明な部分の上下の端をブラシの縦の範囲にする。
 */
object BrushOutlineImporter {
    fun importOutline(modelImage: CModelImage, brush: CArtPathBrush, source: CModelSource) {
        val input = CTextureInput_ModelImage(modelImage)
        input._modelSource = source
        brush.textureInputs.add(input)
        brush.currentTextureInputData = input

        val image = modelImage.filteredImage.image.getJBufferedImage()
        var top = -1
        var bottom = -1
        for (y in 0 until image.height) {
            var opaque = false
            for (x in 0 until image.width) {
                // The top 8 bits of an ARGB pixel are alpha. A row counts as opaque as soon as one
                // pixel has alpha above zero.
                if ((image.getRGB(x, y) ushr 24) != 0) {
                    opaque = true
                    break
                }
            }
            if (opaque) {
                if (top < 0) top = y
                bottom = y
            }
        }
        // A fully transparent or empty image leaves the brush's UV values as they were.
        if (top >= 0 && image.height > 0) {
            val uv = brush.textureUvData
            uv.up = top.toFloat() / image.height
            // For example, with height 100 and rows 20..59 opaque: up is 0.2 and down is 0.6. Each
            // inner bound moves a quarter of the band inward, so upInter is 0.3 and downInter is
            // 0.5.
            uv.down = (bottom + 1).toFloat() / image.height
            uv.upInter = uv.up + (uv.down - uv.up) / 4
            uv.downInter = uv.down - (uv.down - uv.up) / 4
        }
        ArtPathBrushUpdater.updateTexture(brush)
    }
}
