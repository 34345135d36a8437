/*
 * Draws plain 3D line segments through one reused GSimpleLinesEntity using the simple line shader.
 * update wipes earlier lines and applies a key's color, width and sorting values; addLine appends
 * a segment after growing the arrays; release clears the lines and disables the entity.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.geometry.GSimpleLinesEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.writeFloats3

class LineDrawer : DrawItem<LineDrawerKey> {
    private val linesEntity = GSimpleLinesEntity("tmp", GMaterial().apply {
        shader = BuiltinShaders.simpleLine
    })

    private val initialCapacity = 10

    override fun update(key: LineDrawerKey) {
        linesEntity.entityName = key.toString()
        linesEntity.enabled = true
        linesEntity.lineRenderer.apply {
            step = 3
            clearLines()
            lineColor = key.lineColor
            lineWidth = key.lineWidth
            sortingLayer = key.sortingLayer
            orderInLayer = key.orderInLayer
        }
    }

    override fun release() {
        linesEntity.lineRenderer.clearLines()
        linesEntity.enabled = false
    }

    fun addLine(
        x1: Float, y1: Float, z1: Float,
        x2: Float, y2: Float, z2: Float,
    ) {
        // Re-enables the entity, so lines added after release are shown again.
        linesEntity.enabled = true
        linesEntity.lineRenderer.apply {
            ensureCapacity()
            // linePointCount counts points, so half of it is the number of segments stored;
            // segment n fills points 2n and 2n+1, each indexing itself.
            val index = linePointCount / 2
            positions.writeFloats3(index * 2 + 0, x1, y1, z1)
            positions.writeFloats3(index * 2 + 1, x2, y2, z2)
            indices[index * 2 + 0] = index * 2 + 0
            indices[index * 2 + 1] = index * 2 + 1
            linePointCount += 2
            updateMeshData()
        }
    }

    fun ensureCapacity() {
        linesEntity.lineRenderer.apply {
            // Each segment takes six floats and two indices; with no room for one more, arrays
            // grow to double or ten segments' worth, so an empty positions array becomes 60
            // floats.
            if (positions.size / 6 < linePointCount / 2 + 1) {
                positions = positions.copyOf(
                    maxOf(
                        initialCapacity * 6,
                        positions.size * 2
                    )
                )
            }
            if (indices.size / 2 < linePointCount / 2 + 1) {
                indices = indices.copyOf(
                    maxOf(
                        initialCapacity * 2,
                        indices.size * 2
                    )
                )
            }
        }
    }

    override val entity: GSimpleLinesEntity
        get() = linesEntity
}
