/*
 * Builds a unit circle at z = 0 from segments points joined into closed line pairs.
 */
package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.shader.BuiltinShaders
import kotlin.math.cos
import kotlin.math.sin

/**
 * 原点中心・半径1の円周。大きさと位置は transform で決める。
 */
class GCircleLineEntity(entityName: String = "Circle", segments: Int = 64) :
    GSimpleLinesEntity(entityName, GMaterial(entityName).apply { shader = BuiltinShaders.simpleLine }) {

    init {
        val positions = FloatArray(segments * 3)
        for (i in 0 until segments) {
            val a = (Math.PI * 2 * i / segments).toFloat()
            positions[i * 3] = cos(a)
            positions[i * 3 + 1] = sin(a)
        }
        lineRenderer.step = 3
        lineRenderer.positions = positions
        // Even slots take point k/2 and odd slots take the next point, wrapping around; with 4
        // segments the indices are 0,1,1,2,2,3,3,0.
        lineRenderer.indices = IntArray(segments * 2) { k -> if (k % 2 == 0) k / 2 else (k / 2 + 1) % segments }
        lineRenderer.linePointCount = segments * 2
    }
}
