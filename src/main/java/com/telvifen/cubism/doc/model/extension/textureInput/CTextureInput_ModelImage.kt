/*
 * Names one model image by a serialized guid and keeps the resolved image in a transient cache.
 * modelImageOrNull uses the cache while its guid still matches; otherwise it looks the guid up
 * through the model source's texture manager and caches the hit. Texture, size and transform all
 * come from that image, falling back to null, 0 and a default CAffine.
 */
package com.telvifen.cubism.doc.model.extension.textureInput

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CAffine
import com.telvifen.type.CModelImageGuid

/**
 * モデル画像をそのまま貼る入力。
 */
@SerializableClass
class CTextureInput_ModelImage() : ACTextureInputData() {

    @Serialize
    var modelImageGuid: CModelImageGuid? = null

    /** 結ばれたモデル画像（モデルに無い、クリップボードの画像などにも使う） */
    @DontSerialize
    @Transient
    var _modelImage: CModelImage? = null

    constructor(modelImage: CModelImage) : this() {
        modelImageGuid = modelImage.guid
        _modelImage = modelImage
    }

    /** 入力のモデル画像（見つからなければ例外） */
    val modelImage: CModelImage
        get() = modelImageOrNull ?: throw IllegalStateException("model image not found : $modelImageGuid")

    val modelImageOrNull: CModelImage?
        get() {
            val guid = modelImageGuid ?: return null
            // A cached image with a different guid is ignored, so assigning modelImageGuid
            // directly also bypasses a stale cache.
            _modelImage?.takeIf { it.guid == guid }?.let { return it }
            return _modelSource?.textureManager?.getModelImage(guid)?.also { _modelImage = it }
        }

    /** 入力を [guid] のモデル画像に変える */
    fun replaceModelInput(guid: CModelImageGuid) {
        modelImageGuid = guid
        // Dropping the cache makes the next read look up the new guid.
        _modelImage = null
    }

    override val texture: GTexture2D?
        get() = modelImageOrNull?.getGlTexture()

    override val imageWidth: Int
        get() = modelImageOrNull?.width ?: 0

    override val imageHeight: Int
        get() = modelImageOrNull?.height ?: 0

    override val inputImageLocalToCanvasTransform: CAffine
        get() = modelImageOrNull?.localToCanvasTransform ?: CAffine()

    override fun reinit(source: ICopyable, param: CopyParam) {
        super.reinit(source, param)
        val src = source as CTextureInput_ModelImage
        modelImageGuid = src.modelImageGuid
        _modelImage = src._modelImage
    }

    /**
     * Shows the cached image's name if there is one, else the guid, and does not trigger a lookup.
     */
    override fun toString(): String = "ModelImage(${_modelImage?.name ?: modelImageGuid})"
}
