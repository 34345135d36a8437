/*
 * Base for the image sources an object samples. Subclasses supply the texture, the image size and
 * an image-to-canvas transform, and calcUvs derives normalized texture coordinates from the size
 * and the transform. _modelSource is transient and is copied by reinit.
 */
package com.telvifen.cubism.doc.model.extension.textureInput

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CAffine
import java.awt.geom.Point2D

/**
 * テクスチャの入力（描画オブジェクトが貼る画像と、その画像の座標からキャンバスへの変換）。
 * モデル画像（[CTextureInput_ModelImage]）とテクスチャアトラスの領域（[CTextureInput_TextureAtlasRegion]）がある。
 */
@SerializableClass
abstract class ACTextureInputData : ICopyable {

    /** 参照を引くモデル（持ち主の setup で結ばれる） */
    @DontSerialize
    @Transient
    var _modelSource: CModelSource? = null

    /** 貼るテクスチャ（参照先が無ければ null） */
    abstract val texture: GTexture2D?

    /** 入力画像の大きさ（ピクセル。縮小したテクスチャでも元の大きさ） */
    abstract val imageWidth: Int

    abstract val imageHeight: Int

    /** 入力画像のローカル座標（ピクセル）からキャンバス座標への変換 */
    abstract val inputImageLocalToCanvasTransform: CAffine

    /**
     * キャンバス座標の頂点 [positions]（x, y の並び）に対するテクスチャ座標（0..1）。
     */
    fun calcUvs(positions: FloatArray): FloatArray {
        // If inversion yields null, a default CAffine is used in its place.
        val inv = inputImageLocalToCanvasTransform.createInverseSafeSize() ?: CAffine()
        // Flooring at 1 keeps a missing image, which reports 0, from causing a division by zero.
        val w = imageWidth.coerceAtLeast(1).toFloat()
        val h = imageHeight.coerceAtLeast(1).toFloat()
        val ret = FloatArray(positions.size)
        val src = Point2D.Float()
        val dst = Point2D.Float()
        // An odd trailing value in positions is skipped and stays 0 in the result.
        for (i in 0 until positions.size / 2) {
            src.setLocation(positions[i * 2], positions[i * 2 + 1])
            inv.transform(src, dst)
            // For example, with width 512, local x 256 gives u 0.5.
            ret[i * 2] = dst.x / w
            ret[i * 2 + 1] = dst.y / h
        }
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        _modelSource = (source as ACTextureInputData)._modelSource
    }
}
