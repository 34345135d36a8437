package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GVector2

/**
 * 単色の凸多角形を、扇形の三角形に分けて1つのメッシュにまとめて描く。
 */
class PolygonItem : DrawItem<ColorMeshDrawerKey> {

    private val meshEntity = GSimpleMeshEntity("tmp", GMaterial().also { it.shader = BuiltinShaders.simpleColor })

    init {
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
        meshEntity.meshContainer.mesh!!.indexCount = 0
        meshEntity.enabled = false
    }

    /**
     * 点列 points（Zは z）の多角形を加える。
     */
    fun addPolygon(points: List<GVector2>, z: Float) {
        if (points.size < 3) return
        meshEntity.enabled = true
        val mesh = meshEntity.meshContainer.mesh!!
        val vertexStart = mesh.indexCount / 3 * 3
        val triangles = points.size - 2
        val needVertices = vertexStart + triangles * 3
        if (mesh.positions.size < needVertices * 3) {
            mesh.positions = mesh.positions.copyOf(maxOf(needVertices * 3, mesh.positions.size * 2))
        }
        if (mesh.indices.size < needVertices) {
            mesh.indices = mesh.indices.copyOf(maxOf(needVertices, mesh.indices.size * 2))
        }
        var v = vertexStart
        for (i in 1..triangles) {
            for (p in listOf(points[0], points[i], points[i + 1])) {
                mesh.positions[v * 3] = p.x
                mesh.positions[v * 3 + 1] = p.y
                mesh.positions[v * 3 + 2] = z
                mesh.indices[v] = v
                v++
            }
        }
        mesh.indexCount = v
        mesh.positionsBuffer.markDirty()
        mesh.indicesBuffer.markDirty()
    }
}
