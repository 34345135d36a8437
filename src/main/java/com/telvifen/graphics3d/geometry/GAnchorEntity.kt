/*
 * Builds a circle-with-cross marker as indexed line pairs in the z = 0 plane and rebuilds every
 * array on each update. The constructor builds a unit mark at the origin.
 */
package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.shader.GShader
import com.telvifen.type.CColor
import kotlin.math.cos
import kotlin.math.sin

/**
 * 基準点の印（円と十字）。[update] で位置と半径を決める。
 *
 * @param size 十字の腕の長さ（半径に対する比）
 */
class GAnchorEntity(
    entityName: String,
    private val size: Float,
    color: CColor,
    shader: GShader,
    renderOrder: Int
) : GSimpleLinesEntity(entityName, shader) {

    private val segments = 32

    init {
        lineRenderer.step = 3
        lineRenderer.lineColor = color
        lineRenderer.orderInLayer = renderOrder
        update(0f, 0f, 1f)
    }

    fun update(x: Float, y: Float, radius: Float) {
        // The array holds 32 ring points plus 4 cross ends at 3 floats each, 108 in all; the z
        // entries stay 0 from array initialization.
        val positions = FloatArray((segments + 4) * 3)
        for (i in 0 until segments) {
            val a = (Math.PI * 2 * i / segments).toFloat()
            positions[i * 3] = x + cos(a) * radius
            positions[i * 3 + 1] = y + sin(a) * radius
        }
        // For example, radius 10 and size 0.5 give an arm of 5, so the arms run from (x-5,y) to
        // (x+5,y) and from (x,y-5) to (x,y+5).
        val arm = radius * size
        val cross = floatArrayOf(x - arm, y, x + arm, y, x, y - arm, x, y + arm)
        for (k in 0 until 4) {
            positions[(segments + k) * 3] = cross[k * 2]
            positions[(segments + k) * 3 + 1] = cross[k * 2 + 1]
        }
        val indices = IntArray(segments * 2 + 4)
        for (i in 0 until segments) {
            indices[i * 2] = i
            // The modulo joins point 31 back to point 0, which closes the ring.
            indices[i * 2 + 1] = (i + 1) % segments
        }
        for (k in 0 until 4) {
            // Indices 32 and 33 form the horizontal arm, and 34 and 35 the vertical one.
            indices[segments * 2 + k] = segments + k
        }
        lineRenderer.positions = positions
        lineRenderer.indices = indices
        lineRenderer.linePointCount = indices.size
    }
}
