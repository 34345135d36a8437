/*
 * Points the line's texture input at the texture of the brush's current input, and does nothing
 * when that input or its texture is null.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush

/**
 * ブラシのいまのテクスチャの入力（モデル画像・アトラスの領域）のテクスチャを、線に貼るテクスチャにする。
 */
object ArtPathBrushUpdater {
    fun updateTexture(brush: CArtPathBrush) {
        val texture = brush.currentTextureInputData?.texture ?: return
        brush.textureInput.setTexture(texture)
    }
}
