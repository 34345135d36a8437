/*
 * Draws an open polyline through 3D points by expanding consecutive points into line pairs.
 */
package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GVector3

/**
 * 点列を順に結んだ折れ線。
 */
class GLinesEntity(entityName: String = "Lines", points: List<GVector3> = emptyList()) :
    GSimpleLinesEntity(entityName, GMaterial(entityName).apply { shader = BuiltinShaders.simpleLine }) {

    init {
        setPoints(points)
    }

    fun setPoints(points: List<GVector3>) {
        val positions = FloatArray(points.size * 3)
        points.forEachIndexed { i, p ->
            positions[i * 3] = p.x
            positions[i * 3 + 1] = p.y
            positions[i * 3 + 2] = p.z
        }
        // Fewer than two points give zero segments, so empty index arrays are set.
        val segments = maxOf(0, points.size - 1)
        lineRenderer.step = 3
        lineRenderer.positions = positions
        // Slot k takes point (k+1)/2, so three points give 0,1,1,2.
        lineRenderer.indices = IntArray(segments * 2) { (it + 1) / 2 }
        lineRenderer.linePointCount = segments * 2
    }
}
