/*
 * Collects any number of same-colored points into one GSimplePointsEntity. update names the entity
 * after the key, applies its color, size and sorting, and empties the point list. addPoint then
 * appends one point at a time, growing the arrays through ensureCapacity and pushing the mesh data
 * after each point. release empties the list and disables the entity. Positions use three floats
 * per point and indices one int per point, and pointCount marks where the next point goes.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.geometry.GSimplePointsEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.writeFloats3

/**
 * 単一色の複数点を1つのエンティティで描画するヘルパー。
 */
class PointDrawer : DrawItem<PointDrawerKey> {

    override val entity: GSimplePointsEntity

    /**
     * Counted in points; the positions array gets three times this many floats.
     */
    private val minCapacity = 10

    init {
        val material = GMaterial().apply {
            setShader(BuiltinShaders.simplePointBox)
        }

        entity = GSimplePointsEntity(
            entityName = "tmp",
            material = material
        )
    }

    override fun update(key: PointDrawerKey) {

        entity.entityName = key.toString()
        entity.enabled = true
        val pointRenderer = entity.pointRenderer
        pointRenderer.step = 3
        // Resetting the count starts an empty batch but keeps the grown arrays, so reuse does not
        // reallocate.
        pointRenderer.pointCount = 0

        // material
        val material = pointRenderer.material!!
        // The point color is converted to premultiplied form before it is set as baseColor.
        material.setColor("baseColor", key.pointColor.toPremultiplied())

        pointRenderer.pointSize = key.pointSize
        pointRenderer.sortingLayer = key.sortingLayer
        pointRenderer.orderInLayer = key.orderInLayer
    }

    override fun release() {
        val pointRenderer = entity.pointRenderer
        pointRenderer.pointCount = 0
        entity.enabled = false
    }

    fun addPoint(
        x: Float,
        y: Float,
        z: Float,
    ) {
        entity.enabled = true

        val pointRenderer = entity.pointRenderer

        ensureCapacity()

        // The next free slot equals the current count, so after two points the third goes to slot
        // 2 and its index value is also 2.
        val pointIndex = pointRenderer.pointCount
        // update positions
        pointRenderer.positions.writeFloats3(pointIndex, x, y, z)

        // update indices
        pointRenderer.indices[pointIndex] = pointIndex

        // update point count
        pointRenderer.pointCount += 1
        // update
        pointRenderer.updateMeshData()
    }

    /**
     * Grows each array only when it has no room for one more point, to at least minCapacity points
     * or else double its size. From empty arrays, positions become 30 floats and indices 10 ints.
     * Adding an 11th point then grows them to 60 and 20. copyOf keeps the existing values and pads
     * the rest with zeros.
     */
    fun ensureCapacity() {
        val pointRenderer = entity.pointRenderer
        // positions
        if ((pointRenderer.positions.size / 3) < (pointRenderer.pointCount + 1)) {
            pointRenderer.positions =
                pointRenderer.positions.copyOf(maxOf(minCapacity * 3, pointRenderer.positions.size * 2))
        }

        // indices
        if (pointRenderer.indices.size < (pointRenderer.pointCount + 1)) {
            pointRenderer.indices = pointRenderer.indices.copyOf(
                maxOf(minCapacity, pointRenderer.indices.size * 2)
            )
        }
    }

}
