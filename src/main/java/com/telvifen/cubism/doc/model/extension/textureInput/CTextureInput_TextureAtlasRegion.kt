/*
 * Refers to an atlas, and to one model image's entry inside it, by two serialized guids. Both are
 * resolved anew on each read through the model source's texture manager. Texture and size are
 * those of the whole atlas, while the transform maps atlas pixels to canvas, so calcUvs places
 * vertices on that image's region. Each failed lookup gives null, 0 or a default CAffine.
 */
package com.telvifen.cubism.doc.model.extension.textureInput

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CAffine
import com.telvifen.type.CModelImageGuid
import com.telvifen.type.CTextureAtlasGuid

/**
 * テクスチャアトラスの中の、あるモデル画像の領域を貼る入力。
 */
@SerializableClass
class CTextureInput_TextureAtlasRegion() : ACTextureInputData() {

    @Serialize
    var textureAtlasGuid: CTextureAtlasGuid? = null

    /** アトラスの中の領域のもとのモデル画像 */
    @Serialize
    var modelImageGuid: CModelImageGuid? = null

    constructor(atlas: CTextureAtlas, modelImageGuid: CModelImageGuid) : this() {
        textureAtlasGuid = atlas.guid
        this.modelImageGuid = modelImageGuid
    }

    val textureAtlas: CTextureAtlas?
        get() = _modelSource?.textureManager?.textureAtlases?.firstOrNull { it.guid == textureAtlasGuid }

    val entry: CTextureAtlas.ModelImageEntry?
        get() = textureAtlas?.modelImages?.firstOrNull { it.modelImageGuid == modelImageGuid }

    override val texture: GTexture2D?
        get() = textureAtlas?.texture

    override val imageWidth: Int
        get() = textureAtlas?.width ?: 0

    override val imageHeight: Int
        get() = textureAtlas?.height ?: 0

    /**
     * アトラスのピクセルからキャンバスへ: アトラスからモデル画像へ戻し、モデル画像からキャンバスへ。
     */
    override val inputImageLocalToCanvasTransform: CAffine
        get() {
            // Without an entry or its image, a default CAffine is returned.
            val e = entry ?: return CAffine()
            val modelImage = e.modelImageOrNull ?: return CAffine()
            val ret = CAffine(modelImage.localToCanvasTransform)
            // If the image's placement in the atlas cannot be inverted, a default CAffine is
            // concatenated in its place.
            ret.concatenate(e.calcModelImageLocalToAtlasTransform().createInverseSafeSize() ?: CAffine())
            return ret
        }

    override fun reinit(source: ICopyable, param: CopyParam) {
        super.reinit(source, param)
        val src = source as CTextureInput_TextureAtlasRegion
        // Only the guids are copied, and the copy resolves them through its own model source.
        textureAtlasGuid = src.textureAtlasGuid
        modelImageGuid = src.modelImageGuid
    }

    override fun toString(): String = "AtlasRegion($textureAtlasGuid / $modelImageGuid)"
}
