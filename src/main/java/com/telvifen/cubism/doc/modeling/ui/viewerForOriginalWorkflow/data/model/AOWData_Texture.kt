/*
 * Each texture holds a source image and the GPU texture made from it. Loading the image and
 * building the texture are separate steps, so loadTexture must be followed by reinitTexture. The
 * mipmap choice is stored and applied to whatever texture exists.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model

import com.telvifen.graphics.CImageResource
import com.telvifen.graphics3d.texture.GTexture
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * モデルのテクスチャ1枚 (model3.json の Textures の1項目)
 */
abstract class AOWData_Texture : ICTreeAccessible {
    /** model3.json からの相対パス */
    abstract val filePath: String?

    val texture = Texture()

    /** 画像と、それから作る GL テクスチャ */
    class Texture {
        var srcImageResource: CImageResource? = null
            private set

        var gTexture: GTexture2D? = null
            private set

        private var useMipmap = true

        /** 画像を差し替える。GL テクスチャは [reinitTexture] で作り直す */
        fun loadTexture(image: CImageResource) {
            srcImageResource = image
        }

        fun reinitTexture() {
            // The old texture is disposed before it is replaced. With no image loaded, gTexture
            // becomes null.
            gTexture?.dispose()
            gTexture = srcImageResource?.let { GTexture2D(it) }?.also { applyFilter(it) }
        }

        fun updateMipmap(useMipmap: Boolean) {
            // Stored even when there is no texture yet, so the next reinitTexture uses it.
            this.useMipmap = useMipmap
            gTexture?.let { applyFilter(it) }
        }

        private fun applyFilter(t: GTexture2D) {
            // Trilinear filtering with mipmaps, bilinear without.
            t.filterMode = if (useMipmap) GTexture.FilterMode.TRILINEAR else GTexture.FilterMode.BILINEAR
        }
    }

    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        override fun getText(selector: TreeSelector): String = filePath ?: "-"
    }
}
