/*
 * Owns a model's texture data: imported layered images, model-image groups built from them,
 * texture atlases that lay model images out, and a legacy texture list. setup must run after
 * loading or copying to link the groups, atlases, drawables' inputs and brushes' inputs back to
 * the model. Until then modelSource throws, and the mode switches only set the flag. The mode flag
 * chooses whether drawables bind model images or atlas regions, and the change and reinit methods
 * rebind every art mesh and art path to match. Lookups scan these lists linearly by guid.
 */
package com.telvifen.cubism.doc.model.texture

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.TextureState
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_ModelImage
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_TextureAtlasRegion
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImageGroup
import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CLayeredImageGuid
import com.telvifen.type.CModelImageGuid
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger

/**
 * モデルのテクスチャ: 素材のレイヤー画像（[rawImages]）、それから作るモデル画像（[modelImageGroups]）、
 * モデル画像を並べたテクスチャアトラス（[textureAtlases]）。描画オブジェクトがモデル画像を貼るか
 * アトラスを貼るかは [isTextureInputModelImageMode] で切り替える。
 */
@SerializableClass
class CTextureManager : ICopyable, ICTreeAccessible {

    /**
     * List order is kept. addRawImage skips a wrapper whose image guid is already present.
     */
    @Serialize
    val rawImages: CArrayList<LayeredImageWrapper> = CArrayList()

    /**
     * Each group is set up with this manager when added through addModelImageGroup or setup.
     * allModelImages flattens the groups in list order.
     */
    @Serialize
    val modelImageGroups: CArrayList<CModelImageGroup> = CArrayList()

    @Serialize
    val textureAtlases: CArrayList<CTextureAtlas> = CArrayList()

    /** 古い形式のテクスチャ（読み込んだファイルにあれば） */
    @Serialize
    val textureList: TextureImageGroup = TextureImageGroup()

    /** モデル画像を表示するときの縮小率（1, 2, 4 ...） */
    @Serialize
    var previewReductionRatio: Int = 1

    /** true: 描画オブジェクトはモデル画像を貼る、false: テクスチャアトラスを貼る */
    @Serialize
    @get:JvmName("isTextureInputModelImageMode_")
    @set:JvmName("setTextureInputModelImageMode_")
    var isTextureInputModelImageMode: Boolean = true

    /**
     * Java-style accessor. The JvmName annotations on the property rename its accessors, so this
     * method name stays free.
     */
    fun isTextureInputModelImageMode(): Boolean = isTextureInputModelImageMode

    @DontSerialize
    @Transient
    var _modelSource: CModelSource? = null

    /**
     * Throws until setup has linked the model.
     */
    val modelSource: CModelSource
        get() = _modelSource!!

    @DontSerialize
    @Transient
    private var _handler: TextureManagerHandler? = null

    /**
     * Created on first access and then kept. Because the field is transient, a deserialized
     * manager starts without one and builds its own.
     */
    val handler: TextureManagerHandler
        get() = _handler ?: TextureManagerHandler(this).also { _handler = it }

    /** すべてのモデル画像（グループの順） */
    val allModelImages: List<CModelImage>
        get() = modelImageGroups.flatMap { it.modelImages }

    /** アートパスのブラシが使っているモデル画像の、いまのレイヤー画像 */
    val artPathBrushUsingLayeredImageIds: Set<CLayeredImageGuid>
        get() = _modelSource?.artPathBrushesSetting?.brushes.orEmpty()
            .flatMap { it.textureInputs }
            .mapNotNull { (it as? CTextureInput_ModelImage)?.modelImageGuid?.let { guid -> getModelImage(guid) } }
            .mapNotNull { it.inputFilterEnv.currentImageGuid }
            .toSet()

    /** 書き出せるレイヤー画像（ブラシのためだけのものを除く） */
    val outputableRawImages: List<LayeredImageWrapper>
        get() {
            // The brush image ids are gathered once before filtering. A raw image is dropped when
            // a brush's model image currently uses it or when it has no layers, so an image a
            // brush uses is left out even if it has layers.
            val brushImages = artPathBrushUsingLayeredImageIds
            return rawImages.filter { it.image.guid !in brushImages && it.image.allLayers.isNotEmpty() }
        }

    /**
     * Built once per manager, on first use.
     */
    override val treeAccess: ListTreeAccess by lazy { CTextureManagerTreeAccess(this) }

    /** 各部をこのモデルに結ぶ */
    fun setup(modelSource: CModelSource) {
        // Order: the model link first, then groups, atlases, every drawable's inputs and every
        // brush's inputs. Drawables without a texture-input extension are skipped.
        _modelSource = modelSource
        modelImageGroups.forEach { it.setup(this) }
        textureAtlases.forEach { it.setup(modelSource) }
        for (obj in modelSource.allDrawables) {
            obj.textureInputExtension?.textureInputs?.forEach { it._modelSource = modelSource }
        }
        for (brush in modelSource.artPathBrushesSetting.brushes) {
            brush.textureInputs.forEach { it._modelSource = modelSource }
        }
    }

    //------------------------------------------------------------
    // lookup
    //------------------------------------------------------------

    fun getModelImage(guid: CModelImageGuid?): CModelImage? =
        if (guid == null) null else allModelImages.firstOrNull { it.guid == guid }

    /**
     * There is no null shortcut here, unlike getModelImage: a null guid is compared like any other
     * value.
     */
    fun getRawImage(guid: CLayeredImageGuid?): LayeredImageWrapper? = rawImages.firstOrNull { it.image.guid == guid }

    /** [guid] のモデル画像を置いたアトラス（最初のもの） */
    fun getAtlasForModelImageGuid(guid: CModelImageGuid): CTextureAtlas? =
        textureAtlases.firstOrNull { atlas -> atlas.modelImages.any { it.modelImageGuid == guid } }

    /** [layer] をどれかのモデル画像が入力にしているとき true */
    fun isUsingLayer(layer: CLayer): Boolean =
        allModelImages.any { it.inputFilterEnv.layerInputData?.isConnected(layer) == true }

    //------------------------------------------------------------
    // add / remove
    //------------------------------------------------------------

    fun addRawImage(wrapper: LayeredImageWrapper, index: Int = -1) {
        // Duplicates are found by guid, not by identity. An index outside 0..size, such as the
        // default -1, appends; with 3 images, index 3 and index 4 both append.
        if (rawImages.any { it.image.guid == wrapper.image.guid }) return
        if (index < 0 || index > rawImages.size) rawImages.add(wrapper) else rawImages.add(index, wrapper)
    }

    fun addRawImage(image: CLayeredImage, index: Int = -1) {
        // Stamps the import time with the current clock, and marks the source file's time as
        // unknown (-1) and the image as not replaced.
        addRawImage(LayeredImageWrapper(image, System.currentTimeMillis(), -1L, false), index)
    }

    fun removeRawImage(wrapper: LayeredImageWrapper) {
        // Removes every entry with the same guid, even when it is a different wrapper object.
        rawImages.removeIf { it.image.guid == wrapper.image.guid }
    }

    fun removeRawImage(image: CLayeredImage) {
        rawImages.removeIf { it.image.guid == image.guid }
    }

    fun addModelImageGroup(group: CModelImageGroup, index: Int = -1) {
        // setup runs even when the group is already listed, and in that case nothing is added.
        // Duplicates here are found with contains (equality), not by guid.
        group.setup(this)
        if (modelImageGroups.contains(group)) return
        if (index < 0 || index > modelImageGroups.size) modelImageGroups.add(group) else modelImageGroups.add(index, group)
    }

    fun removeModelImageGroup(group: CModelImageGroup) {
        modelImageGroups.remove(group)
    }

    fun addTextureAtlas(atlas: CTextureAtlas, index: Int = -1) {
        // The atlas is linked to the model only if this manager already has one. Otherwise setup
        // links it later, when it walks textureAtlases.
        _modelSource?.let { atlas.setup(it) }
        if (textureAtlases.contains(atlas)) return
        if (index < 0 || index > textureAtlases.size) textureAtlases.add(atlas) else textureAtlases.add(index, atlas)
    }

    fun removeTextureAtlas(atlas: CTextureAtlas) {
        // dispose runs even if the atlas was not in the list.
        textureAtlases.remove(atlas)
        atlas.dispose()
    }

    //------------------------------------------------------------
    // texture input mode
    //------------------------------------------------------------

    /**
     * 描画オブジェクトにテクスチャアトラスを貼る。アトラスに置かれていないモデル画像の
     * オブジェクトはモデル画像のまま（状態は NO_TEXTURE_ATLAS）。
     */
    fun changeModelTextureInput_toAtlas() {
        // The flag is set before the null check, so without a linked model only the mode changes.
        isTextureInputModelImageMode = false
        val source = _modelSource ?: return
        // Every atlas is updated, with both flags false and no callback, before the art meshes
        // bind to their regions.
        textureAtlases.forEach { it.updateTexture(false, false, null) }
        for (artMesh in source.allArtMeshes) {
            // A mesh whose model image sits on no atlas keeps the model image, with state
            // NO_TEXTURE_ATLAS. A mesh without an extension or a model image gets an error state
            // instead.
            TextureInputUtil.bindArtMesh(artMesh, source, true)
        }
        for (brush in source.artPathBrushesSetting.brushes) {
            // A brush gains an atlas-region input only when its model image is placed on an atlas.
            // Its other inputs are not touched.
            TextureInputUtil.ensureAtlasRegionInput(brush, source)
        }
        for (artPath in source.allArtPaths) {
            // Each art path then recomputes its texture state for atlas mode.
            artPath.handler.updateTextureState(true, null)
        }
    }

    /** 描画オブジェクトにモデル画像を貼る */
    fun changeModelTextureInput_toModelImage() {
        isTextureInputModelImageMode = true
        val source = _modelSource ?: return
        // Unlike the switch to atlases, atlases and brushes are left untouched here; only art
        // meshes and art paths are rebound.
        for (artMesh in source.allArtMeshes) {
            TextureInputUtil.bindArtMesh(artMesh, source, false)
        }
        for (artPath in source.allArtPaths) {
            artPath.handler.updateTextureState(false, null)
        }
    }

    /** モデル画像を作り直し、いまのモードでテクスチャを貼り直す */
    fun reinitModelTextureInput() {
        // Every model image is reset first, and then rebinding follows the current mode. In atlas
        // mode the atlases are updated with the first flag true, and the switch call updates them
        // again with both flags false.
        allModelImages.forEach { it.reset() }
        if (isTextureInputModelImageMode) {
            changeModelTextureInput_toModelImage()
        } else {
            textureAtlases.forEach { it.updateTexture(true, false, null) }
            changeModelTextureInput_toAtlas()
        }
    }

    /**
     * 書き出しの前の確認: アトラスがあり、表示されているアートメッシュのモデル画像がどれもアトラスに
     * 置かれているか。
     *
     * @param showMessage 問題があればメッセージを出す
     * @param requireAtlas アトラスが一枚も無いときは不可
     * @param requirePlaced アトラスに置かれていないモデル画像があれば不可
     * @param includeHidden 非表示のアートメッシュも調べる
     */
    fun checkTextureAtlasForExport(showMessage: Boolean, requireAtlas: Boolean, requirePlaced: Boolean, includeHidden: Boolean): Boolean {
        // Without a linked model the check fails, and no message is shown.
        val source = _modelSource ?: return false
        // A model with no art meshes passes even when it has no atlas.
        if (requireAtlas && textureAtlases.isEmpty() && source.allArtMeshes.isNotEmpty()) {
            AppLogger.warn("no texture atlas")
            if (showMessage) UUOption.showInformationOnFrame(Messages.identity("No texture atlas. Create a texture atlas before exporting."))
            return false
        }
        if (requirePlaced) {
            // A mesh with no model-image guid is not counted as unplaced. Only a guid that no
            // atlas holds fails, and hidden meshes are skipped unless includeHidden is set.
            val unplaced = source.allArtMeshes
                .filter { includeHidden || it.isVisibleInHierarchy() }
                .filter { mesh ->
                    val guid = mesh.textureInputExtension?.modelImageInput?.modelImageGuid
                    guid != null && getAtlasForModelImageGuid(guid) == null
                }
            if (unplaced.isNotEmpty()) {
                // Side effect: each unplaced mesh's state becomes NO_TEXTURE_ATLAS, even when no
                // message is shown.
                unplaced.forEach { it.textureState = TextureState.NO_TEXTURE_ATLAS }
                AppLogger.warn("art meshes not on a texture atlas : ${unplaced.joinToString { it.nameOrIdString }}")
                // The dialog names at most six meshes, while the log names all of them; with 9
                // unplaced, the dialog lists the first 6.
                if (showMessage) UUOption.showInformationOnFrame(Messages.identity("Some art meshes are not placed on a texture atlas : ") + unplaced.take(6).joinToString(", ") { it.nameOrIdString })
                return false
            }
        }
        return true
    }

    //------------------------------------------------------------
    // copy
    //------------------------------------------------------------

    override fun reinit(source: ICopyable, param: CopyParam) {
        // Raw images become new wrappers that share the same layered images. Groups go through
        // addModelImageGroup, so each copy is set up with this manager. Atlases are copied without
        // setup until setup(modelSource) runs. The model link and the handler are not copied.
        val src = source as? CTextureManager ?: throw IllegalStateException("reinit type mismatch : $source")
        rawImages.clear()
        src.rawImages.mapTo(rawImages) { it.deepCopy(param) }
        modelImageGroups.clear()
        src.modelImageGroups.forEach { addModelImageGroup(it.deepCopy(param)) }
        textureAtlases.clear()
        textureAtlases.addAll(src.textureAtlases.map { it.deepCopy(param) })
        textureList.reinit(src.textureList, param)
        previewReductionRatio = src.previewReductionRatio
        isTextureInputModelImageMode = src.isTextureInputModelImageMode
    }

    fun dispose() {
        // Disposes the model images, atlases and legacy list, but the lists themselves keep their
        // entries.
        allModelImages.forEach { it.dispose() }
        textureAtlases.forEach { it.dispose() }
        textureList.dispose()
    }
}
