/*
 * Composes a fixed-size atlas image by drawing each entry's model image through the entry's
 * transform, and turns that image into a GL texture on demand. Entries resolve their model image
 * by guid through the atlas's texture manager, which setup sets, so setup must run before entries
 * can draw. Assigning cachedAtlasImage always drops the texture. updateTexture rebuilds the image
 * unless it exists and is either locked or not forced.
 */
package com.telvifen.cubism.doc.model.texture.textureAtlas

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.texture.CTextureManager
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CAffine
import com.telvifen.type.CArrayList
import com.telvifen.type.CModelImageGuid
import com.telvifen.type.CTextureAtlasGuid
import com.telvifen.util.async.ActionCallback
import java.awt.RenderingHints

/**
 * テクスチャアトラス: モデル画像を並べた一枚のテクスチャ（書き出すテクスチャ）。
 * 各モデル画像の置き方は [ModelImageEntry] が持つ。
 */
@SerializableClass
class CTextureAtlas() : ICopyable, ICTreeAccessible {

    @Serialize
    var guid: CTextureAtlasGuid = CTextureAtlasGuid()

    @Serialize
    var name: String = ""

    @Serialize
    var width: Int = 1024

    @Serialize
    var height: Int = 1024

    @Serialize
    val modelImages: CArrayList<ModelImageEntry> = CArrayList()

    /** 作ったアトラスの画像（[lockCachedAtlasImage] のときは外から与えた画像を保つ） */
    @Serialize
    var cachedAtlasImage: CImageResource? = null
        set(value) {
            // Any new image, including one set in updateTexture or reinit, invalidates the texture
            // so that the next texture read builds from it.
            field = value
            disposeTexture()
        }

    /** true のとき [updateTexture] は画像を作り直さない */
    @Serialize
    var lockCachedAtlasImage: Boolean = false

    @DontSerialize
    @Transient
    var _textureManager: CTextureManager? = null

    @DontSerialize
    @Transient
    private var _texture: GTexture2D? = null

    constructor(name: String, width: Int, height: Int) : this() {
        this.name = name
        this.width = width
        this.height = height
    }

    /** アトラスのテクスチャ（画像が無ければ作る） */
    val texture: GTexture2D?
        get() {
            _texture?.let { return it }
            // With no image yet, a non-forced update builds one even when the atlas is locked;
            // null is returned only if there is still no image afterwards.
            val image = cachedAtlasImage ?: run {
                updateTexture(false, false, null)
                cachedAtlasImage
            } ?: return null
            return GTexture2D(image).also { it.name = name; _texture = it }
        }

    fun addEntry(entry: ModelImageEntry, index: Int = -1) {
        // Linking the entry to this atlas lets modelImageOrNull resolve through this atlas's
        // texture manager; an index outside 0..size appends.
        entry._atlas = this
        if (index < 0 || index > modelImages.size) modelImages.add(entry) else modelImages.add(index, entry)
    }

    fun removeEntry(entry: ModelImageEntry) {
        modelImages.remove(entry)
    }

    fun findEntry(guid: CModelImageGuid?): ModelImageEntry? = modelImages.firstOrNull { it.modelImageGuid == guid }

    fun setup(modelSource: CModelSource) {
        _textureManager = modelSource.textureManager
        // _textureManager and the entries' _atlas are not serialized, so setup links them again.
        modelImages.forEach { it._atlas = this }
    }

    /**
     * 各モデル画像を置き方どおりに描いて画像を作り直す（[lockCachedAtlasImage] のときは何もしない）。
     *
     * @param force 画像があっても作り直す
     * @param createTexture すぐにテクスチャも作る
     */
    fun updateTexture(force: Boolean, createTexture: Boolean, callback: ActionCallback?) {
        // A locked atlas keeps an existing image even when forced; without an image, one is built
        // anyway.
        if (lockCachedAtlasImage && cachedAtlasImage != null) return
        if (!force && cachedAtlasImage != null) return
        val image = CWritableImage(width.coerceAtLeast(1), height.coerceAtLeast(1))
        val g = image.getJBufferedImage().createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        for (entry in modelImages) {
            // Cancelling returns before the image is assigned, so the previous image stays and the
            // partial drawing is dropped.
            callback?.let { if (it.isCancelled()) return }
            // Entries whose model image cannot be resolved leave their area empty.
            val modelImage = entry.modelImageOrNull ?: continue
            // Reading filteredImage may compose the model image first.
            g.drawImage(modelImage.filteredImage.image.getJBufferedImage(), entry.calcModelImageLocalToAtlasTransform(), null)
        }
        g.dispose()
        cachedAtlasImage = CImageResource(image, name)
        // Reading texture builds the GL texture from the new image.
        if (createTexture) texture
    }

    private fun disposeTexture() {
        _texture?.dispose()
        _texture = null
    }

    fun dispose() {
        disposeTexture()
    }

    override fun deepCopy(param: CopyParam): CTextureAtlas {
        val ret = CTextureAtlas()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CTextureAtlas
        guid = if (param.isDuplicate()) CTextureAtlasGuid() else src.guid
        name = src.name
        width = src.width
        height = src.height
        modelImages.clear()
        // Each copied entry first takes the source's atlas link, then addEntry relinks it to this
        // atlas.
        src.modelImages.forEach { addEntry(it.deepCopy(param)) }
        // The image is the same reference as the source's, and the texture manager is shared too.
        cachedAtlasImage = src.cachedAtlasImage
        lockCachedAtlasImage = src.lockCachedAtlasImage
        _textureManager = src._textureManager
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = TextureAtlasTreeAccess(this)

    override fun toString(): String = name

    /**
     * アトラスに置いたモデル画像ひとつと、その置き方（モデル画像のピクセルからアトラスのピクセルへの変換）。
     */
    @SerializableClass
    class ModelImageEntry() : ICopyable, ICTreeAccessible {

        @Serialize
        var modelImageGuid: CModelImageGuid? = null

        @Serialize
        var transform: CAffine = CAffine()

        @DontSerialize
        @Transient
        var _atlas: CTextureAtlas? = null

        constructor(modelImageGuid: CModelImageGuid?, transform: CAffine) : this() {
            this.modelImageGuid = modelImageGuid
            this.transform = transform
        }

        val modelImageOrNull: CModelImage?
            get() = modelImageGuid?.let { _atlas?._textureManager?.getModelImage(it) }

        /** 置いたモデル画像（見つからなければ例外） */
        val modelImage: CModelImage
            get() = modelImageOrNull ?: throw IllegalStateException("model image not found : $modelImageGuid")

        fun calcModelImageLocalToAtlasTransform(): CAffine = CAffine(transform)

        /** [modelImage] を座標変換なしで置く */
        constructor(modelImage: CModelImage) : this(modelImage.guid, CAffine())

        /** 置かれているアトラス */
        var atlas: CTextureAtlas?
            get() = _atlas
            set(value) {
                _atlas = value
            }

        /** 座標変換を、モデル画像の座標からアトラスの座標への [localToAtlas] にする */
        fun setupWithModelImageLocalToAtlasTransform(localToAtlas: CAffine) {
            transform = CAffine(localToAtlas)
        }

        override fun deepCopy(param: CopyParam): ModelImageEntry {
            val ret = ModelImageEntry()
            ret.reinit(this, param)
            return ret
        }

        override fun reinit(source: ICopyable, param: CopyParam) {
            val src = source as ModelImageEntry
            modelImageGuid = src.modelImageGuid
            transform = CAffine(src.transform)
            // Copies the atlas link; addEntry replaces it when the copy is placed in an atlas.
            _atlas = src._atlas
        }

        @DontSerialize
        override val treeAccess: ListTreeAccess = ModelImageEntryTreeAccess(this)

        /**
         * When the model image is not resolved, the name part reads null.
         */
        override fun toString(): String = "${modelImageOrNull?.name} / $modelImageGuid"
    }
}
