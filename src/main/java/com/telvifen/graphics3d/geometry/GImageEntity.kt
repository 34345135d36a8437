/*
 * Shows a texture on a two-triangle quad whose material uses the transparent texture shader.
 * setRegion rebuilds the quad, and setBounds chooses flipping relative to invertH. dispose
 * releases the texture.
 */
package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GRectF

/**
 * テクスチャを矩形に貼って描く。
 *
 * @param invertH true ならテクスチャを上下反転して貼る（Y軸が上向きの座標系で画像を正しい向きに見せる）
 * @param regionImg 貼る矩形（省略時は原点からテクスチャの大きさ）
 */
open class GImageEntity(
    entityName: String? = "Image",
    val texture: GTexture2D,
    val invertH: Boolean = false,
    regionImg: GRectF? = null
) : GSimpleMeshEntity(entityName ?: "Image", GMaterial(entityName ?: "Image").apply {
    shader = BuiltinShaders.simpleTextureTransparent
    mainTexture = texture
}) {

    init {
        // Without a region the quad spans the texture in pixels, so a 256×128 texture covers (0,0)
        // to (256,128).
        setRegion(regionImg ?: GRectF(0f, 0f, texture.width.toFloat(), texture.height.toFloat()))
    }

    /** 貼る矩形を [rect] に変える（[invert] ならテクスチャを上下反転して貼る） */
    fun setRegion(rect: GRectF, invert: Boolean = invertH) {
        val x0 = rect.x
        val y0 = rect.y
        val x1 = rect.x + rect.width
        val y1 = rect.y + rect.height
        val vTop = if (invert) 1f else 0f
        val vBottom = if (invert) 0f else 1f
        meshContainer.mesh = GMesh3().apply {
            positions = floatArrayOf(x0, y0, 0f, x1, y0, 0f, x0, y1, 0f, x1, y1, 0f)
            // The vertices are ordered (x0,y0), (x1,y0), (x0,y1), (x1,y1). When not inverted, the
            // y0 edge takes v=0; inversion swaps the two v values.
            uvs = floatArrayOf(0f, vTop, 1f, vTop, 0f, vBottom, 1f, vBottom)
            // Triangles (0,1,2) and (1,3,2) split the quad along the diagonal between vertices 1
            // and 2.
            indices = intArrayOf(0, 1, 2, 1, 3, 2)
        }
    }

    /** 貼る矩形を [rect] に変える; [flip] turns the texture upside down against [invertH]. */
    fun setBounds(rect: GRectF, flip: Boolean) = setRegion(rect, invertH != flip)

    /** テクスチャのGL資源を手放す */
    open fun dispose() {
        texture.dispose()
    }
}
