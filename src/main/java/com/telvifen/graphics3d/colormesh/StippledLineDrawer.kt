/*
 * Draws 3D line segments through one reused GSimpleLinesEntity using the stipple line shader.
 * update wipes earlier lines and applies a key's colors, width, sorting values and stipple
 * lengths; addLine appends a segment after growing the arrays; release clears the lines and
 * disables the entity.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.geometry.GSimpleLinesEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.writeFloats3

class StippledLineDrawer : DrawItem<LineStippleDrawerKey> {
    private val linesEntity = GSimpleLinesEntity("tmp", GMaterial().apply {
        shader = BuiltinShaders.simpleLineStipple
    })

    private val initialCapacity = 10

    override fun update(key: LineStippleDrawerKey) {
        // Renames the entity after the key's toString text on each update.
        linesEntity.entityName = key.toString()
        linesEntity.enabled = true
        linesEntity.lineRenderer.apply {
            step = 3
            clearLines()
            lineColor = key.lineColor
            lineWidth = key.lineWidth
            sortingLayer = key.sortingLayer
            orderInLayer = key.orderInLayer
            lineColor2 = key.lineColor2
            stippleRepeatLength = key.stippleRepeatLength
            stippleColor1Length = key.stippleColor1Length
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
        // Re-enables the entity, so a segment added after release is drawn again.
        linesEntity.enabled = true
        linesEntity.lineRenderer.apply {
            ensureCapacity()
            // Half of linePointCount is the segment count; segment n takes points 2n and 2n+1, and
            // each point's index refers to itself.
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
            // Grows when one more six-float segment won't fit, to double size or at least 60
            // floats; e.g. 10 segments in 60 floats grow to 120.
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
