/*
 * Serializable record that ties an imported layered image to its import time, its source file's
 * modification time and a replaced flag. In the inspector it shows the image's own tree.
 */
package com.telvifen.cubism.doc.model.texture

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * モデルに取り込んだレイヤー画像（素材画像）と、取り込んだ時刻・元のファイルの更新時刻。
 *
 * @param importedTimeMSec 取り込んだ時刻（-1 は不明）
 * @param lastModifiedTimeMSec 元のファイルの更新時刻（-1 は不明）
 * @param isReplaced 別のファイルで差し替えたとき true
 */
@SerializableClass
class LayeredImageWrapper(
    @Serialize var image: CLayeredImage,
    @Serialize var importedTimeMSec: Long,
    @Serialize var lastModifiedTimeMSec: Long,
    @Serialize var isReplaced: Boolean
) : ICopyable, ICTreeAccessible {

    /**
     * Creates an empty image with both times unknown, for the serializer to fill in.
     */
    @Deprecated("for serialize")
    constructor() : this(CLayeredImage(), -1L, -1L, false)

    /**
     * Builds a new wrapper holding the same image object rather than a copy of it. param is not
     * used.
     */
    override fun deepCopy(param: CopyParam): LayeredImageWrapper =
        LayeredImageWrapper(image, importedTimeMSec, lastModifiedTimeMSec, isReplaced)

    override fun reinit(source: ICopyable, param: CopyParam) {
        // Unlike the other reinit methods here, a wrong source type fails as a ClassCastException
        // from this cast.
        val src = source as LayeredImageWrapper
        image = src.image
        importedTimeMSec = src.importedTimeMSec
        lastModifiedTimeMSec = src.lastModifiedTimeMSec
        isReplaced = src.isReplaced
    }

    override val treeAccess: TreeAccess
        get() = image.treeAccess

    override fun toString(): String = image.name
}
