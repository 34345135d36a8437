/*
 * Represents a layered source image as a tree of groups and pixel layers under rootLayer, with the
 * size of the whole image. load builds the tree from a PSD document, walking its records top first
 * and using group start and end markers to step into and out of groups. save writes the tree back
 * either as a PSD whose folders mirror the groups or, for a .png file, as one flattened image.
 * createCompositeImage does the flattening, drawing visible layers from bottom to top with
 * opacities multiplied down the tree.
 */
package com.telvifen.cubism.doc.resources

import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.psd.CPsdDocument
import com.telvifen.graphics.psd.layer.BlendMode
import com.telvifen.graphics.psd.layer.GroupLayer
import com.telvifen.graphics.psd.layer.Layer
import com.telvifen.graphics.psd.tree.ImageNode
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CLayeredImageGuid
import com.telvifen.type.CRect
import com.telvifen.util.async.ActionCallback
import java.awt.AlphaComposite
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException

/**
 * レイヤー画像（PSD など）。レイヤーの木（[rootLayer]）と全体の大きさを持つ。モデルの「素材画像」。
 */
@SerializableClass
class CLayeredImage() : ICTreeAccessible {

    @Serialize
    var guid: CLayeredImageGuid = CLayeredImageGuid()

    @Serialize
    var name: String = ""

    @Serialize
    var width: Int = 0

    @Serialize
    var height: Int = 0

    /** 読み込んだファイル（無ければ null） */
    @Serialize
    var filePath: String? = null

    /** レイヤーの木のルート（それ自身はレイヤーとして数えない） */
    @Serialize
    var rootLayer: CLayerGroup = CLayerGroup(this, "root")

    @DontSerialize
    @Transient
    private var _handler: LayeredImageHandler? = null

    constructor(name: String) : this() {
        this.name = name
    }

    /**
     * [image] ひとつをレイヤーに持つレイヤー画像（[file] があればその名前）。
     */
    constructor(image: CImageResource, file: File?) : this(file?.name ?: "image") {
        width = image.width
        height = image.height
        filePath = file?.path
        // The single layer sits at (0, 0) and has the image's size, so it covers the whole layered
        // image.
        rootLayer.addChild(CLayer(this, file?.nameWithoutExtension ?: "layer", image, 0, 0))
    }

    /**
     * Created on first call and cached; it is not serialized, so a loaded image makes a new one
     * when first asked.
     */
    fun getHandler(): LayeredImageHandler = _handler ?: LayeredImageHandler(this).also { _handler = it }

    /** ルート以下のすべてのレイヤー（親が先） */
    fun layerIterable(): Iterable<ACLayerEntry> = rootLayer.iterable()

    /** 画素を持つすべてのレイヤー（上から順） */
    val allLayers: List<CLayer>
        get() = layerIterable().filterIsInstance<CLayer>()

    /**
     * 表示されているレイヤーを下から重ねた画像（全体の大きさ）。[filter] に合うレイヤーだけを重ねる。
     */
    fun createCompositeImage(filter: (CLayer) -> Boolean = { true }): CWritableImage {
        // At least 1 x 1, so an image of zero size still gives a drawable result.
        val ret = CWritableImage(maxOf(width, 1), maxOf(height, 1))
        val g = ret.getJBufferedImage().createGraphics()
        fun draw(entry: ACLayerEntry, opacity: Float) {
            if (!entry.isVisible) return
            // Opacity multiplies down the tree, e.g. a layer at 0.5 inside a group at 0.5 draws at
            // 0.25; a hidden group hides all of its children.
            val alpha = opacity * entry.opacity
            // Children are listed top first, so they are drawn reversed to paint the lowest one
            // first.
            when (entry) {
                is CLayerGroup -> entry.children.asReversed().forEach { draw(it, alpha) }
                is CLayer -> {
                    val image = entry.imageResource ?: return
                    // A layer the filter rejects is skipped, but the rest of the tree still draws.
                    if (!filter(entry)) return
                    // AlphaComposite accepts alpha only from 0 to 1, so the product is clamped
                    // into that range.
                    g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha.coerceIn(0f, 1f))
                    // Drawn at the bounds origin, since the layer image covers only its bounds.
                    g.drawImage(image.image.getJBufferedImage(), entry.bounds.x, entry.bounds.y, null)
                }
            }
        }
        rootLayer.children.asReversed().forEach { draw(it, 1f) }
        g.dispose()
        return ret
    }

    /**
     * PSD として [file] に書き出す（レイヤーの木をそのままフォルダにする）。拡張子が png なら
     * 表示されているレイヤーを重ねた一枚の画像を PNG で書く。
     */
    fun save(file: File, callback: ActionCallback?) {
        // The extension check ignores case, so .PNG also flattens; progress is reported once.
        if (file.extension.equals("png", true)) {
            file.outputStream().use { createCompositeImage().writeImageAsPng(it) }
            callback?.setValue(1)
            return
        }
        val document = CPsdDocument.create(maxOf(width, 1), maxOf(height, 1), 4, false)
        // 一番下のレイヤーから順に足す
        for (entry in rootLayer.children.asReversed()) {
            when (entry) {
                is CLayerGroup -> document.addLayers(toGroupLayer(entry))
                is CLayer -> toPsdLayer(entry)?.let { document.addLayer(it) }
            }
            // Progress advances by one per top-level entry, not per nested layer.
            callback?.setValue(1)
        }
        document.save(file)
    }

    private fun toGroupLayer(group: CLayerGroup): GroupLayer {
        val ret = GroupLayer(group.name, 4)
        // Group children are passed in their own list order, top first.
        for (child in group.children) {
            when (child) {
                is CLayerGroup -> ret.addChild(toGroupLayer(child))
                is CLayer -> toPsdLayer(child)?.let { ret.addChild(it) }
            }
        }
        return ret
    }

    private fun toPsdLayer(layer: CLayer): Layer? {
        // Layers without pixels are left out of the PSD.
        val image = layer.imageResource?.image ?: return null
        // Picks the PSD blend mode whose key matches the layer's blend key; an unknown key falls
        // back to Normal.
        val mode = BlendMode.values().firstOrNull { it.psdBlendKeyString == layer.blend.getKey() } ?: BlendMode.Normal
        return ImageNode(layer.name, image, CRect(layer.bounds), mode).layer
    }

    fun dispose() {
        rootLayer.dispose()
    }

    /**
     * Built on first access; the root group itself is not shown, and its children form the top
     * level under the image's name.
     */
    override val treeAccess: ListTreeAccess by lazy {
        object : ListTreeAccess(this) {
            override fun getText(selector: TreeSelector): String = name
            override fun getChildren(selector: TreeSelector): List<Any> = rootLayer.children
        }
    }

    override fun toString(): String = name

    companion object {
        /**
         * PSD ファイルを読み込む。フォルダはレイヤーのグループになる。
         */
        @Throws(IOException::class)
        fun load(file: File): CLayeredImage {
            // Any failure of the PSD reader is rethrown as an IOException naming the file, with
            // the original as cause.
            val document = try {
                CPsdDocument.load(file, false, false)
            } catch (e: Exception) {
                throw IOException("cannot read PSD : ${file.path}", e)
            }
            val ret = CLayeredImage(file.name)
            ret.width = document.width
            ret.height = document.height
            ret.filePath = file.path

            // レコードは下から並ぶので、上から順にたどる
            var current: CLayerGroup = ret.rootLayer
            for (layer in document.toLayerArray().reversed()) {
                when (layer.sectionType) {
                    Layer.SectionType.GROUP -> {
                        val group = CLayerGroup(ret, layer.layerName)
                        applyAttributes(group, layer)
                        current.addChild(group)
                        // Later records go into this group until its end marker.
                        current = group
                    }
                    // A group end returns to the parent; at the root, an end marker without a
                    // matching start leaves current at the root.
                    Layer.SectionType.GROUP_END -> current = current.group ?: ret.rootLayer
                    else -> {
                        val image = layer.image?.bufferedImage
                        // A missing or zero-size image gives a layer without a resource, which
                        // isEmpty reports; other images are converted to ARGB.
                        val resource = if (image != null && image.width > 0 && image.height > 0) CImageResource(CWritableImage(toArgb(image))) else null
                        val entry = CLayer(ret, layer.layerName, resource, layer.x, layer.y)
                        applyAttributes(entry, layer)
                        current.addChild(entry)
                    }
                }
            }
            return ret
        }

        private fun applyAttributes(entry: ACLayerEntry, layer: Layer) {
            entry.isVisible = layer.isVisible
            entry.opacity255 = layer.opacity
            // Any non-zero clipping value in the record marks the entry as clipping.
            entry.isClipping = layer.record.clipping != 0
            entry.blend = com.telvifen.graphics.psd.blend.ACBlend.getBlend(layer.blendKey)
        }

        private fun toArgb(image: BufferedImage): BufferedImage {
            // An image already in TYPE_INT_ARGB is returned as it is; others are drawn into a new
            // ARGB image of the same size.
            if (image.type == BufferedImage.TYPE_INT_ARGB) return image
            val ret = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
            val g = ret.createGraphics()
            g.drawImage(image, 0, 0, null)
            g.dispose()
            return ret
        }
    }
}
