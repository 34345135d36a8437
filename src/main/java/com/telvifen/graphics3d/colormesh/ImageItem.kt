package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.texture.GTexture2D
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * 绘图项-图像
 *
 */
class ImageItem : DrawItem<ImageDrawerKey> {
    //****************************************
    //region Constructor
    //****************************************

    /** 实体 */
    private val meshEntity: GSimpleMeshEntity

    /** 顶点数量 */
    private val vertexCount = 4

    /** The cached texture in use; holding it keeps its weakly held cache entry alive. */
    private var cachedTexture: CachedTexture? = null

    /**
     * 构造函数
     */
    init {
        // Each item owns its own material, so texture and color set in update do not leak into
        // other items.
        val material = GMaterial()
        material.shader = BuiltinShaders.opaqueSimpleTextureTransparent

        meshEntity = GSimpleMeshEntity("tmp", material)

        val mesh = GMesh3()
        // Starts with no indices, so the entity draws nothing until geometry is supplied.
        mesh.indexCount = 0

        meshEntity.meshContainer.mesh = mesh
    }
    //endregion


    //****************************************
    //region cache
    //****************************************

    private class CachedTexture {
        private val image: WeakReference<CWritableImage>
        var texture: GTexture2D

        constructor(image: CWritableImage) {
            this.image = WeakReference(image)

            texture = GTexture2D(CImageResource(image))
        }
    }

    //endregion
    //****************************************


    //****************************************
    //region interface
    //****************************************
    val simpleEntity: GSimpleMeshEntity
        get() = meshEntity
    //endregion


    //****************************************
    //region DrawItem
    //****************************************

    override val entity: GEntity
        get() = simpleEntity

    /**
     * The entity is renamed after the key, giving each key's entity a readable name.
     */
    override fun update(key: ImageDrawerKey) {
        simpleEntity.entityName = key.toString()
        simpleEntity.isEnabled = true

        val currentMesh = simpleEntity.meshContainer.mesh!!

        val writableImage = key.image
        // Textures are shared across all ImageItems per image; the weak map and weak values let an
        // entry go once no item uses its texture and its image is no longer referenced elsewhere.
        val cachedTexture = textureCache[writableImage]?.get()
            ?: CachedTexture(writableImage).also { textureCache[writableImage] = WeakReference(it) }
        this.cachedTexture = cachedTexture

        val meshRenderer = simpleEntity.meshRenderer
        meshRenderer.sortingLayer = key.sortingLayer
        meshRenderer.orderInLayer = key.orderInLayer

        meshRenderer.material!!.setMainTexture(cachedTexture.texture)
        // The base color is sent premultiplied to the shader.
        meshRenderer.material!!.setColor("baseColor", key.baseColor.toPremultiplied())
    }

    /**
     * Keeps the mesh object but empties its indices and disables the entity, so the item can be
     * reused without reallocating.
     */
    override fun release() {
        // 重新设置顶点索引为空
        val currentMesh = simpleEntity.meshContainer.mesh!!
        currentMesh.indexCount = 0

        simpleEntity.isEnabled = false
    }

    //endregion
    //****************************************


    companion object {

        // 缓存纹理
        private val textureCache = WeakHashMap<CWritableImage, WeakReference<CachedTexture>>()
    }
}
