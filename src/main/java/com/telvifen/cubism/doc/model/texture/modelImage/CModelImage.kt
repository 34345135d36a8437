/*
 * Builds and caches the image a model image shows: either its own source image or the chosen
 * layers of its current layered image, composited inside the input bounds. filteredImage composes
 * it lazily and hands the result to cachedImageManager. getGlTexture takes the scaled copy from
 * there for its GL texture, and icon16 draws a thumbnail from it. reset drops all three caches so
 * they rebuild on the next access. The group link supplies the texture manager that resolves the
 * layered image, and the companion builders set up bounds, transform and input data.
 */
package com.telvifen.cubism.doc.model.texture.modelImage

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.extension.textureInput.inputFilter.CLayerInputData
import com.telvifen.cubism.doc.model.extension.textureInput.inputFilter.CLayerSelectorMap
import com.telvifen.cubism.doc.model.texture.CTextureManager
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.cachedImage.CCachedImageManager
import com.telvifen.graphics.cachedImage.CachedImageParam
import com.telvifen.graphics.cachedImage.CachedImageType
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GImageEntity
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CAffine
import com.telvifen.type.CArrayList
import com.telvifen.type.CIcon
import com.telvifen.type.CLayeredImageGuid
import com.telvifen.type.CModelImageGuid
import com.telvifen.type.CRect
import java.awt.AlphaComposite
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * モデル画像: 描画オブジェクトが貼る画像。レイヤー画像（[inputFilterEnv] のいまのレイヤー画像）の、
 * 選んだレイヤー（[CLayerSelectorMap]）を [inputFilter] の範囲で重ねて作る。レイヤー画像を持たない
 * モデル画像は [sourceImage] をそのまま使う。
 */
@SerializableClass
class CModelImage() : ICopyable, ICTreeAccessible {

    @Serialize
    var guid: CModelImageGuid = CModelImageGuid()

    @Serialize
    var name: String = ""

    @Serialize
    val inputFilter: InputFilter = InputFilter()

    @Serialize
    val inputFilterEnv: InputFilterEnv = InputFilterEnv()

    /** レイヤー画像を持たないときの画像 */
    @Serialize
    var sourceImage: CImageResource? = null

    /** 入力にしたことのあるレイヤー画像 */
    @Serialize
    val linkedRawImageGuids: CArrayList<CLayeredImageGuid> = CArrayList()

    /** 属するグループ */
    @DontSerialize
    @Transient
    var _group: CModelImageGroup? = null

    /**
     * While no group is set, this builds a default group whose addModelImage makes it the owner,
     * so later reads return that same group; that group has no texture manager, so textureManager
     * stays null.
     */
    val group: CModelImageGroup
        get() = _group ?: CModelImageGroup(CModelImageGroup.DEFAULT_NAME).also { it.addModelImage(this) }

    @DontSerialize
    @Transient
    val cachedImageManager: CCachedImageManager = CCachedImageManager()

    @DontSerialize
    @Transient
    private var _filteredImage: CImageResource? = null

    @DontSerialize
    @Transient
    private var glTexture: GTexture2D? = null

    @DontSerialize
    @Transient
    private var glTextureSource: CImageResource? = null

    @DontSerialize
    @Transient
    private var iconCache: CIcon? = null

    constructor(name: String, guid: CModelImageGuid = CModelImageGuid()) : this() {
        this.name = name
        this.guid = guid
    }

    /**
     * Null until the image's group has a texture manager; in that case currentRawImage is null too
     * and the filter gives a blank image.
     */
    val textureManager: CTextureManager?
        get() = _group?._textureManager

    /** 幅（ピクセル） */
    val width: Int
        get() = inputFilter.bounds.width

    val height: Int
        get() = inputFilter.bounds.height

    /** 画像のローカル座標からキャンバス座標への変換 */
    val localToCanvasTransform: CAffine
        get() = inputFilter.localToCanvas

    /** いまのレイヤー画像で入力にするレイヤー */
    val currentLayerInputData: List<CLayerInputData>?
        get() = inputFilterEnv.layerInputData?.get(inputFilterEnv.currentImageGuid)

    /** いまのレイヤー画像 */
    val currentRawImage: CLayeredImage?
        get() = inputFilterEnv.currentImageGuid?.let { textureManager?.getRawImage(it)?.image }

    /**
     * 入力から作った画像（作ったものを覚えておく。[reset] で作り直す）。
     */
    val filteredImage: CImageResource
        get() {
            _filteredImage?.let { return it }
            // A source image always wins over layer compositing; the result is retained with this
            // image as holder, released again in reset, and given to cachedImageManager so its
            // scaled copies follow it.
            val ret = sourceImage ?: CImageResource(applyFilter(), name)
            ret.retainResource(this, "CModelImage#filteredImage")
            _filteredImage = ret
            cachedImageManager.rawImage = ret
            return ret
        }

    /** いまのレイヤー画像の、入力のレイヤーだけを重ねて範囲を切り出す */
    private fun applyFilter(): CWritableImage {
        // Bounds of zero or negative size still give a 1x1 image.
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        val ret = CWritableImage(w, h)
        // Without a layered image or input layers, the result is the transparent image of the
        // bounds size.
        val raw = currentRawImage ?: return ret
        val inputs = currentLayerInputData ?: return ret
        val g = ret.getJBufferedImage().createGraphics()
        // 下のレイヤーから重ねる（入力の並びはレイヤーの並び、上が先）
        val order = raw.allLayers
        // Larger indices in allLayers are drawn first, so upper layers end on top: with allLayers
        // [A, B, C] and inputs [A, C], C is drawn, then A over it; a layer that is not found gets
        // index -1 and is drawn last.
        for (input in inputs.sortedByDescending { order.indexOf(it.layer) }) {
            val layer = input.layer
            val image = layer.imageResource ?: continue
            // Layer opacity and input opacity multiply and are clamped to 0..1, so 0.8 and 0.5
            // give 0.4.
            g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (layer.opacity * input.opacity).coerceIn(0f, 1f))
            // Layer positions are in layered-image coordinates, so the bounds origin is
            // subtracted: a layer at (120, 40) with bounds at (100, 30) lands at (20, 10).
            g.drawImage(image.image.getJBufferedImage(), layer.bounds.x - inputFilter.bounds.x, layer.bounds.y - inputFilter.bounds.y, null)
        }
        g.dispose()
        return ret
    }

    /** 入力が変わったあと、画像・テクスチャ・アイコンを作り直させる */
    fun reset() {
        // Releases the hold taken in filteredImage before the cache is dropped; the texture and
        // icon go too, since both are built from that image.
        _filteredImage?.releaseResource(this)
        _filteredImage = null
        cachedImageManager.rawImage = null
        glTexture?.dispose()
        glTexture = null
        glTextureSource = null
        iconCache = null
    }

    /**
     * 描画に使うテクスチャ（プレビューの縮小率の画像）。
     */
    fun getGlTexture(): GTexture2D? {
        val image = filteredImage
        // filteredImage may have just been rebuilt, so the cache manager is pointed at it again
        // whenever it holds a different object.
        if (cachedImageManager.rawImage !== image) cachedImageManager.rawImage = image
        val resource = cachedImageManager.getCachedImage(CachedImageParam(CachedImageType.DEFAULT)).getImageResource()
        // The GL texture is rebuilt only when the cached resource is a different object; the old
        // texture is disposed first.
        if (glTexture == null || glTextureSource !== resource) {
            glTexture?.dispose()
            glTexture = GTexture2D(resource).also { it.name = name }
            glTextureSource = resource
        }
        return glTexture
    }

    /** 16x16 のアイコン */
    val icon16: CIcon?
        get() {
            iconCache?.let { return it }
            val src = filteredImage.image.getJBufferedImage()
            val icon = BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB)
            val g = icon.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            // Fits the image inside 16x16 while keeping its aspect: 64x32 gives scale 0.25 and is
            // drawn at 16x8 at (0, 4).
            val scale = minOf(ICON_SIZE.toFloat() / src.width, ICON_SIZE.toFloat() / src.height)
            // At least one pixel each way, so a very thin image still shows.
            val dw = maxOf(1, (src.width * scale).toInt())
            val dh = maxOf(1, (src.height * scale).toInt())
            g.drawImage(src, (ICON_SIZE - dw) / 2, (ICON_SIZE - dh) / 2, dw, dh, null)
            g.dispose()
            return CIcon(icon).also { iconCache = it }
        }

    fun dispose() {
        reset()
    }

    override fun deepCopy(param: CopyParam): CModelImage {
        val ret = CModelImage()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CModelImage
        // Duplicating gets a fresh guid; other copies keep the source guid. The source image is
        // the same reference, the group is not copied, and reset at the end clears the caches so
        // the copy builds its own.
        guid = if (param.isDuplicate()) CModelImageGuid() else src.guid
        name = src.name
        inputFilter.reinit(src.inputFilter, param)
        inputFilterEnv.reinit(src.inputFilterEnv, param)
        sourceImage = src.sourceImage
        linkedRawImageGuids.clear()
        linkedRawImageGuids.addAll(src.linkedRawImageGuids)
        reset()
    }

    override val treeAccess: ListTreeAccess by lazy { ModelImageTreeAccess(this) }

    override fun toString(): String = name

    /**
     * 入力の画像から切り出す範囲（レイヤー画像の座標）と、切り出した画像からキャンバスへの変換。
     */
    @SerializableClass
    class InputFilter : ICopyable, ICTreeAccessible {
        @Serialize
        var bounds: CRect = CRect()

        @Serialize
        var localToCanvas: CAffine = CAffine()

        override fun reinit(source: ICopyable, param: CopyParam) {
            val src = source as InputFilter
            bounds = CRect(src.bounds)
            localToCanvas = CAffine(src.localToCanvas)
        }

        @DontSerialize
        override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
            override fun getText(selector: TreeSelector): String = "InputFilter ${bounds.x},${bounds.y} ${bounds.width}x${bounds.height}"
            override fun getChildren(selector: TreeSelector): List<Any> = emptyList()
        }
    }

    /**
     * 入力の環境: いまのレイヤー画像と、レイヤー画像ごとの入力のレイヤー。
     */
    @SerializableClass
    class InputFilterEnv : ICopyable, ICTreeAccessible {
        @Serialize
        var currentImageGuid: CLayeredImageGuid? = null

        @Serialize
        var layerInputData: CLayerSelectorMap? = null

        val hasCurrentImageGuid: Boolean
            get() = currentImageGuid != null

        override fun reinit(source: ICopyable, param: CopyParam) {
            val src = source as InputFilterEnv
            currentImageGuid = src.currentImageGuid
            // The current guid is shared, while the layer selection map is deep-copied with the
            // same copy parameter.
            layerInputData = src.layerInputData?.deepCopy(param) as CLayerSelectorMap?
        }

        @DontSerialize
        override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
            override fun getText(selector: TreeSelector): String = "InputFilterEnv $currentImageGuid"
            override fun getChildren(selector: TreeSelector): List<Any> = listOfNotNull(layerInputData)
        }
    }

    companion object {
        private const val ICON_SIZE = 16

        /**
         * [image] をそのまま使うモデル画像を作り、[source] のグループ [groupName]（無ければ作る）に加える。
         */
        fun create(source: CModelSource, name: String, image: CImageResource, groupName: String, guid: CModelImageGuid = CModelImageGuid()): CModelImage {
            val ret = CModelImage(name, guid)
            ret.sourceImage = image
            // Bounds cover the whole image from the origin; localToCanvas stays the default
            // transform.
            ret.inputFilter.bounds = CRect(0, 0, image.width, image.height)
            val manager = source.textureManager
            // The first group with that name is used. Otherwise a new group is registered in the
            // manager before the image is added, so the group owns the image.
            val group = manager.modelImageGroups.firstOrNull { it.groupName == groupName }
                ?: CModelImageGroup(groupName).also { manager.addModelImageGroup(it) }
            group.addModelImage(ret)
            return ret
        }

        /**
         * [layers]（どれも [raw] のレイヤー）を重ねたモデル画像。範囲はレイヤーを囲む矩形、
         * キャンバスへの変換は [rawToCanvas] に範囲の左上を足したもの。
         */
        fun createFromLayers(name: String, raw: CLayeredImage, layers: List<com.telvifen.cubism.doc.resources.CLayer>, rawToCanvas: CAffine): CModelImage {
            val ret = CModelImage(name)
            // Bounds enclose every layer: layers spanning (10, 20)-(50, 60) and (30, 5)-(80, 40)
            // give x0 10, y0 5, x1 80 and y1 60, so the rect is (10, 5, 70, 55); with no layers
            // the rect is (0, 0, 1, 1).
            val x0 = layers.minOfOrNull { it.bounds.x } ?: 0
            val y0 = layers.minOfOrNull { it.bounds.y } ?: 0
            val x1 = layers.maxOfOrNull { it.bounds.maxX } ?: 1
            val y1 = layers.maxOfOrNull { it.bounds.maxY } ?: 1
            ret.inputFilter.bounds = CRect(x0, y0, maxOf(x1 - x0, 1), maxOf(y1 - y0, 1))
            // Local pixel (0, 0) is the corner of the bounds, so the layered-image transform is
            // moved by (x0, y0).
            ret.inputFilter.localToCanvas = CAffine(rawToCanvas).apply { translate(x0.toDouble(), y0.toDouble()) }
            ret.inputFilterEnv.currentImageGuid = raw.guid
            // Only the given layered image gets an entry, with each layer taken in a new input
            // data; the image is not added to any group here.
            ret.inputFilterEnv.layerInputData = CLayerSelectorMap().also { it.put(raw.guid, layers.map { l -> CLayerInputData(l) }) }
            ret.linkedRawImageGuids.add(raw.guid)
            return ret
        }

        /** テクスチャの一覧で見せる、モデル画像をキャンバス上の位置に置いた絵 */
        fun createEntity(modelImage: CModelImage, x: Float, y: Float, z: Float): GEntity {
            val ret = GEntity(modelImage.name)
            ret.transform.position.set(x, y, z)
            // Without a texture, the entity is returned with no image child.
            val texture = modelImage.getGlTexture() ?: return ret
            val image = GImageEntity(modelImage.name, texture)
            // The region is the model image size in pixels, placed on the canvas by localToCanvas
            // at depth 0.
            image.setRegion(com.telvifen.graphics3d.type.GRectF(0f, 0f, modelImage.width.toFloat(), modelImage.height.toFloat()))
            image.transform.setAffine(modelImage.localToCanvasTransform, 0f)
            ret.children.add(image)
            return ret
        }
    }
}
