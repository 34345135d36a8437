/*
 * Holds a named list of model images and the layered images they draw from, and decides which
 * group owns each image through its _group link. A group becomes the model's once setup gives it a
 * texture manager. Only such managed groups take ownership from other managed groups, while
 * unmanaged groups just list images. findGroupFor looks up the managed groups by layered image.
 */
package com.telvifen.cubism.doc.model.texture.modelImage

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.texture.CTextureManager
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CIcon
import com.telvifen.type.CLayeredImageGuid

/**
 * モデル画像のグループ（ふつうはひとつの PSD から作ったモデル画像のまとまり）。
 * [linkedLayeredImageGuids] はグループのモデル画像が入力にするレイヤー画像。
 */
@SerializableClass
class CModelImageGroup() : ICopyable, ICTreeAccessible {

    @Serialize
    var groupName: String = DEFAULT_NAME

    @Serialize
    val modelImages: CArrayList<CModelImage> = CArrayList()

    @Serialize
    val linkedLayeredImageGuids: CArrayList<CLayeredImageGuid> = CArrayList()

    @DontSerialize
    @Transient
    var _textureManager: CTextureManager? = null

    constructor(name: String) : this() {
        groupName = name
    }

    val name: String
        get() = groupName

    /**
     * [image] を加え、このグループのものにする（前のグループからは除く）。ただしテクスチャマネージャの
     * 外のグループ（コピーするモデル画像のまとめなど）は、モデルのグループにある画像を並べるだけで
     * 持ち主にはならない。
     */
    fun addModelImage(image: CModelImage, index: Int = -1) {
        val owner = image._group
        // Ownership moves when the image has no owner, when this group is managed, or when the
        // current owner is not managed. An unmanaged group collecting images from a managed one
        // only lists them and leaves their _group alone.
        if (owner == null || _textureManager != null || owner._textureManager == null) {
            owner?.takeIf { it !== this }?.modelImages?.remove(image)
            image._group = this
        }
        // Duplicates are ignored, though ownership may already have changed above; an index
        // outside 0..size appends.
        if (modelImages.contains(image)) return
        if (index < 0 || index > modelImages.size) modelImages.add(image) else modelImages.add(index, image)
    }

    fun removeModelImage(image: CModelImage) {
        // The image keeps its _group link to this group.
        modelImages.remove(image)
    }

    fun addLinkedLayeredImage(guid: CLayeredImageGuid) {
        if (!linkedLayeredImageGuids.contains(guid)) linkedLayeredImageGuids.add(guid)
    }

    fun resetLinkedLayeredImageList(list: List<CLayeredImageGuid>) {
        linkedLayeredImageGuids.clear()
        linkedLayeredImageGuids.addAll(list)
    }

    /**
     * _group is not serialized, so setup links every listed image back to this group.
     */
    fun setup(manager: CTextureManager) {
        _textureManager = manager
        modelImages.forEach { it._group = this }
    }

    override fun deepCopy(param: CopyParam): CModelImageGroup {
        val ret = CModelImageGroup()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CModelImageGroup
        groupName = src.groupName
        modelImages.clear()
        // Copies start with no group, so this group owns each copy.
        src.modelImages.forEach { addModelImage(it.deepCopy(param)) }
        resetLinkedLayeredImageList(src.linkedLayeredImageGuids)
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getIcon(selector: TreeSelector): CIcon = CIcon.textureIcon()
        override fun getText(selector: TreeSelector): String = groupName
        override fun getChildren(selector: TreeSelector): List<Any> = modelImages
    }

    override fun toString(): String = groupName

    companion object {
        const val DEFAULT_NAME = "ModelImages"

        fun create(name: String, layeredImageGuid: CLayeredImageGuid): CModelImageGroup =
            CModelImageGroup(name).also { it.addLinkedLayeredImage(layeredImageGuid) }

        /**
         * [images] のどれかにつながっているグループ（無ければ null）。
         */
        fun findGroupFor(source: CModelSource, images: List<CLayeredImage>): CModelImageGroup? {
            // Returns the first group that either lists one of the images' guids or holds a model
            // image whose current layered image is one of them; an empty list gives null.
            val guids = images.map { it.guid }.toSet()
            return source.textureManager.modelImageGroups.firstOrNull { group ->
                group.linkedLayeredImageGuids.any { it in guids } ||
                    group.modelImages.any { it.inputFilterEnv.currentImageGuid in guids }
            }
        }
    }
}
