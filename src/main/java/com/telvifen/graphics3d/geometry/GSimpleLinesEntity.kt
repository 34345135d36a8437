/*
 * Base entity that holds one line renderer as a component. Its helpers turn polylines or point
 * pairs into position arrays with identity indices, and each segment owns its own two vertices.
 */
package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.component.GLineRenderer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.shader.GShader
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor

/**
 * 線分の集まりを描くエンティティ（[GLineRenderer] を持つ）。
 */
open class GSimpleLinesEntity(entityName: String = "Simple Lines", material: GMaterial? = null) : GEntity(entityName) {

    /**
     * This constructor wraps the shader in a new material named after the entity.
     */
    constructor(entityName: String, shader: GShader) : this(entityName, GMaterial(entityName).apply { this.shader = shader })

    /**
     * When no material is given, a new material with no shader set is used.
     */
    @get:JvmName("lineRenderer_")
    val lineRenderer: GLineRenderer = GLineRenderer(material ?: GMaterial(entityName))

    init {
        components.addComponent(lineRenderer)
    }

    fun getLineRenderer(): GLineRenderer = lineRenderer

    /**
     * 折れ線の集まりを線分にして設定する。各折れ線は隣り合う点を結ぶ。
     *
     * @param step 1点の要素数（2ならZは0、3ならZは0で書く）
     */
    fun setupLineFromLines(lines: List<List<GVector2>>, color: CColor, lineWidth: Float, shader: GShader, step: Int) {
        // A polyline of n points adds n-1 segments, and one with fewer than two points adds none.
        val segments = lines.sumOf { maxOf(0, it.size - 1) }
        val positions = FloatArray(segments * 2 * step)
        val indices = IntArray(segments * 2)
        var p = 0
        for (line in lines) {
            for (i in 0 until line.size - 1) {
                for (v in listOf(line[i], line[i + 1])) {
                    positions[p * step] = v.x
                    positions[p * step + 1] = v.y
                    // Only x, y and, when step exceeds 2, a z of 0 are written; any further
                    // elements of a vertex stay 0.
                    if (step > 2) positions[p * step + 2] = 0f
                    indices[p] = p
                    p++
                }
            }
        }
        lineRenderer.apply {
            this.step = step
            this.positions = positions
            this.indices = indices
            linePointCount = indices.size
            lineColor = color
            this.lineWidth = lineWidth
            // This sets the shader on the material the renderer currently uses, so anything
            // sharing that material sees the change too.
            curMaterial.shader = shader
        }
    }

    /**
     * 点の組 (p0,p1), (p2,p3), ... を線分として設定する（Zは z）。
     */
    fun setLineSegments(points: List<GVector2>, z: Float) {
        // An odd trailing point is dropped, so five points keep four and give two segments.
        val n = points.size / 2 * 2
        val positions = FloatArray(n * 3)
        for (i in 0 until n) {
            positions[i * 3] = points[i].x
            positions[i * 3 + 1] = points[i].y
            positions[i * 3 + 2] = z
        }
        lineRenderer.step = 3
        lineRenderer.positions = positions
        lineRenderer.indices = IntArray(n) { it }
        lineRenderer.linePointCount = n
    }
}
