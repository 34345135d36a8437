/*
 * Holds a triangle mesh as points, with one vertex for each stride-wide group of floats, and tests
 * whether a 2D point falls inside any of its triangles.
 */
package com.telvifen.graphics3d.type

class TriangleMesh(private val positions: FloatArray, private val indices: IntArray, stride: Int) {
    private val bounds: GBounds = GBounds(positions, stride)
    private val points: List<GVector2> = positions.toVector2List(stride)

    /**
     * Each index triple names vertex numbers, not float offsets; leftover indices are ignored, and
     * empty indices give false.
     */
    fun containsPoint(point: GVector2): Boolean =
            (0..(indices.size / 3 - 1)).any { i ->
                GVector2.isInsideTriangle(point.x, point.y,
                        points[indices[i * 3]],
                        points[indices[i * 3 + 1]],
                        points[indices[i * 3 + 2]])
            }


    override fun toString(): String = "r: ${bounds} / ${points.joinToString(" , ")}"
}
