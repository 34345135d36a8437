/*
 * Keeps one reusable mesh entity with the simple colour shader that is shown for a
 * ColorMeshDrawerKey by update and hidden by release. update copies the key's text form, sorting
 * layer, order in layer and fill colour onto the renderer. release leaves the mesh object in place
 * with no indices and disables the entity, so the item can be reused for another key.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders

/**
 * 単色の凸多角形を、扇形の三角形に分けて1つのメッシュにまとめて描く。
 */
class PolygonItem : DrawItem<ColorMeshDrawerKey> {

    private val meshEntity = GSimpleMeshEntity("tmp", GMaterial().also { it.shader = BuiltinShaders.simpleColor })

    init {
        // With an index count of zero the entity draws no triangles until its indices are set.
        meshEntity.meshContainer.mesh = GMesh3().also { it.indexCount = 0 }
    }

    override val entity: GEntity
        get() = meshEntity

    override fun update(key: ColorMeshDrawerKey) {
        meshEntity.entityName = key.toString()
        meshEntity.enabled = true
        meshEntity.meshRenderer.sortingLayer = key.sortingLayer
        meshEntity.meshRenderer.orderInLayer = key.orderInLayer
        meshEntity.meshRenderer.curMaterial.setColor("baseColor", key.fillColor.toPremultiplied())
    }

    override fun release() {
        // The !! throws if the mesh was replaced by null after init.
        meshEntity.meshContainer.mesh!!.indexCount = 0
        meshEntity.enabled = false
    }
}
