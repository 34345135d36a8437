/*
 * Base entity that pairs a mesh container with a mesh renderer, both added after the transform;
 * subclasses put their mesh into the container.
 */
package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.component.GMeshContainer
import com.telvifen.graphics3d.component.GMeshRenderer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.shader.GShader

/**
 * メッシュ一つを描くエンティティ（[GMeshContainer] と [GMeshRenderer] を持つ）。
 */
open class GSimpleMeshEntity(entityName: String = "Simple Mesh", material: GMaterial? = null) : GEntity(entityName) {

    constructor(entityName: String, shader: GShader) : this(entityName, GMaterial(entityName).apply { this.shader = shader })

    @get:JvmName("meshContainer_")
    val meshContainer: GMeshContainer = GMeshContainer()

    /**
     * The material is passed on as given and may be null, unlike in the lines and points base
     * entities.
     */
    @get:JvmName("meshRenderer_")
    val meshRenderer: GMeshRenderer = GMeshRenderer(material)

    init {
        components.addComponent(meshContainer)
        components.addComponent(meshRenderer)
    }

    /** 描いても見えないか（頂点が変わらなかったなど、派生で判断する） */
    open val isInvisible: Boolean
        get() = !enabled || !meshRenderer.isEnabled
}
