/*
 * Gathers loose triangles of one fill color into a growable mesh that is drawn with the simple
 * color shader. update applies a key's color and sorting values. addTriangle appends vertices and
 * indices and grows the arrays through ensureCapacity. release empties the mesh and disables the
 * entity so the pool can reuse the item.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.writeFloats3
import kotlin.math.max

class TriangleItem: DrawItem<ColorMeshDrawerKey> {

    val simpleEntity = GSimpleMeshEntity("tmp", GMaterial().also { it.shader = BuiltinShaders.simpleColor })

    /**
     * The mesh starts with no indices, so nothing is drawn until addTriangle runs.
     */
    init {
        simpleEntity.meshContainer.mesh = GMesh3().also {
            it.indexCount = 0
        }
    }

    override val entity: GEntity
        get() = simpleEntity


    override fun update(key: ColorMeshDrawerKey) {

        
        simpleEntity.entityName = key.toString()
        simpleEntity.isEnabled = true
        val renderer = simpleEntity.meshRenderer
        val mesh = simpleEntity.meshContainer.mesh!!


        renderer.sortingLayer = key.sortingLayer
        renderer.orderInLayer = key.orderInLayer

        val material = renderer.material!!
        material.setColor("baseColor", key.fillColor)
        

    }

    override fun release() {
        val mesh = simpleEntity.meshContainer.mesh!!
        // Setting the count to zero empties the mesh but keeps the arrays for reuse.
        mesh.indexCount = 0
        simpleEntity.isEnabled = false
    }

    fun addTriangle(
            x0: Float, y0: Float, z0: Float,
            x1: Float, y1: Float, z1: Float,
            x2: Float, y2: Float, z2: Float
    ) {
        simpleEntity.isEnabled = true
        val mesh = simpleEntity.meshContainer.mesh!!
        ensureCapacity()


        // Triangle index: with indexCount 6 it is 2, so vertices 6, 7 and 8 are written and
        // indexed.
        val offset = mesh.indexCount / 3


        mesh.positions.writeFloats3(offset * 3 + 0, x0, y0, z0)
        mesh.positions.writeFloats3(offset * 3 + 1, x1, y1, z1)
        mesh.positions.writeFloats3(offset * 3 + 2, x2, y2, z2)

        // Each triangle gets three vertices of its own, and no vertices are shared.
        mesh.indices[offset * 3 + 0] = offset * 3 + 0
        mesh.indices[offset * 3 + 1] = offset * 3 + 1
        mesh.indices[offset * 3 + 2] = offset * 3 + 2

        mesh.indexCount = mesh.indexCount + 3
        mesh.positionsBuffer.markDirty()
        mesh.indicesBuffer.markDirty()


    }

    // Grows the position and index arrays so that one more triangle fits
    fun ensureCapacity() {
        val mesh = simpleEntity.meshContainer.mesh!!
        val triCount = mesh.indexCount / 3
        var needTriCap = triCount + 1

        if (mesh.positions.size / 9 < needTriCap) {
            // Each triangle takes nine floats, so an empty array grows to 36 floats (four
            // triangles) and then doubles.
            val newCount = max(minTriangles * 9, mesh.positions.size * 2)
            mesh.positions = mesh.positions.copyOf(newCount)
        }

        if (mesh.indices.size / 3 < needTriCap) {
            // Each triangle takes three indices, so the array starts at 12 and then doubles.
            val newCount = max(minTriangles * 3, mesh.indices.size * 2)
            mesh.indices = mesh.indices.copyOf(newCount)

        }
    }

    private val minTriangles = 4
}
