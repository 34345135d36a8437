/*
 * Collects quads into the single GMesh3 of one GSimpleMeshEntity. Each quad takes four vertices
 * and six indices, which form two triangles. update applies the key's sorting and color, addQuad
 * appends one quad, and release sets the index count to zero and disables the entity. indexCount
 * is the only record of how many quads are stored, and both the write position and the capacity
 * checks are derived from it.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.writeFloats3
import java.util.WeakHashMap

/**
 * 可変長の四角形を1つのエンティティ内で描画するヘルパー。
 */
class QuadDrawer : DrawItem<QuadKey> {

    override val entity: GSimpleMeshEntity

    /**
     * The initial capacity, counted in quads.
     */
    private val minQuads = 4

    init {
        val material = GMaterial().apply {
            setShader(BuiltinShaders.simpleColor)
        }

        entity = GSimpleMeshEntity(
            entityName = "tmp",
            material = material
        )
        // The mesh starts with no indices, so the first addQuad writes quad 0; every later method
        // relies on this mesh being non-null.
        entity.meshContainer.mesh = GMesh3().apply {
            indexCount = 0
        }
    }

    override fun update(key: QuadKey) {
        entity.entityName = key.toString()
        entity.enabled = true

        val m = entity.meshContainer.mesh!!
        val meshRendererComponent = entity.meshRenderer
        meshRendererComponent.sortingLayer = key.sortingLayer
        meshRendererComponent.orderInLayer = key.orderInLayer
        val mat = meshRendererComponent.material
        // The color is applied only when a material exists, and unlike in PointDrawer it is not
        // premultiplied. update does not reset indexCount, so the quads already stored stay until
        // release.
        if (mat != null) {
            mat.setColor("baseColor", key.color)
        }
    }

    override fun release() {
        val m = entity.meshContainer.mesh!!
        m.indexCount = 0
        entity.enabled = false
    }

    fun addQuad(
        x0: Float, y0: Float, z0: Float,
        x1: Float, y1: Float, z1: Float,
        x2: Float, y2: Float, z2: Float,
        x3: Float, y3: Float, z3: Float,
    ) {
        entity.enabled = true

        val m = entity.meshContainer.mesh!!
        ensureCapacity()

        // Six indices per quad, so an indexCount of 12 means two quads are stored: the new quad
        // uses vertices 8 to 11 and indices 12 to 17.
        val quadCount = m.indexCount / 6
        // the fourth corner is stored as vertex 2 and the third as vertex 3
        m.positions.writeFloats3(quadCount * 4 + 0, x0, y0, z0)
        m.positions.writeFloats3(quadCount * 4 + 1, x1, y1, z1)
        m.positions.writeFloats3(quadCount * 4 + 2, x3, y3, z3)
        m.positions.writeFloats3(quadCount * 4 + 3, x2, y2, z2)

        // index
        val iStart = quadCount * 6
        // Point0, Point1, Point2
        m.indices[iStart + 0] = quadCount * 4 + 0
        m.indices[iStart + 1] = quadCount * 4 + 1
        m.indices[iStart + 2] = quadCount * 4 + 2

        // Point0, Point2, Point3
        m.indices[iStart + 3] = quadCount * 4 + 0
        // Because of the swapped storage, the two triangles are (p0, p1, p3) and (p0, p3, p2) in
        // input corners, sharing the diagonal from p0 to p3.
        m.indices[iStart + 4] = quadCount * 4 + 2
        m.indices[iStart + 5] = quadCount * 4 + 3
        // Only this increment makes the new quad count, both for drawing and for the next write
        // position.
        m.indexCount += 6
        // refresh buffers
        m.positionsBuffer.markDirty()
        // The uvs buffer is refreshed as well, because ensureCapacity may have replaced the uvs
        // array.
        m.uvsBuffer.markDirty()
        m.indicesBuffer.markDirty()
    }

    fun ensureCapacity() {
        val m = entity.meshContainer.mesh!!
        // This is the quad count including the one about to be added. A quad needs 12 position
        // floats, 8 uv floats and 6 indices. From empty arrays, these grow to 48, 32 and 24. When
        // adding a fifth quad, each array doubles, to 96, 64 and 48.
        val quadCount = (m.indexCount / 6) + 1
        // positions
        if ((m.positions.size / 12) < quadCount) {
            m.positions = m.positions.copyOf(maxOf(minQuads * 12, m.positions.size * 2))
        }

        // uvs
        if ((m.uvs.size / 8) < quadCount) {
            m.uvs = m.uvs.copyOf(maxOf(minQuads * 8, m.uvs.size * 2))
        }

        // indices
        if ((m.indices.size / 6) < quadCount) {
            m.indices = m.indices.copyOf(maxOf(minQuads * 6, m.indices.size * 2))
        }
    }

    companion object {
        private val imageCache = WeakHashMap<CWritableImage, Any>()
    }
}
