/*
 * Builds an AWT Path2D outline from indexed triangles, optionally transformed first, and answers
 * containment and bounds through that path. The positions are read as tightly packed x,y pairs, so
 * each vertex index maps to offsets index*2 and index*2+1.
 */
package com.telvifen.graphics3d.type

import java.awt.geom.AffineTransform
import java.awt.geom.Path2D

class TrianglePath : IContainable {
    val path: Path2D.Float
    override fun contains(x: Float, y: Float): Boolean = path.contains(x.toDouble(), y.toDouble())
    val bounds: GRectF
        get() = path.bounds2D.toRectF()

    companion object {}

    constructor() {
        path = Path2D.Float()
    }

    constructor(positions: FloatArray, indices: IntArray, xform: AffineTransform?) {
        path = Path2D.Float()
        val pos = if (xform != null) {
            // AffineTransform.transform counts points, not floats, so size/2 pairs are mapped into
            // a fresh array and positions is left unchanged.
            FloatArray(positions.size).apply { xform.transform(positions, 0, this, 0, positions.size / 2) }
        } else {
            positions
        }

        (0..(indices.size / 3 - 1)).forEach { polyIndex ->
            val index1 = indices[polyIndex * 3]
            val index2 = indices[polyIndex * 3 + 1]
            val index3 = indices[polyIndex * 3 + 2]
            // Each triangle becomes its own closed subpath.
            path.moveTo(pos[index1 * 2], pos[index1 * 2 + 1])
            path.lineTo(pos[index2 * 2], pos[index2 * 2 + 1])
            path.lineTo(pos[index3 * 2], pos[index3 * 2 + 1])
            path.closePath()
        }
    }
}
