/*
 * Draws a closed outline by turning consecutive corners into line segments at a fixed z; the
 * rectangle overload passes its four corners to the list overload.
 */
package com.telvifen.graphics3d.geometry

import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor

/**
 * 矩形（または任意の四角形）の枠線。
 */
class GBoxLineEntity(
    entityName: String = "Box Line",
    rect: GRectF = GRectF(0f, 0f, 1f, 1f),
    z: Float = 0f,
    lineWidth: Float = 1f,
    color: CColor = CColor.defaultLineColor()
) : GSimpleLinesEntity(entityName, GMaterial(entityName).apply { shader = BuiltinShaders.simpleLine }) {

    init {
        lineRenderer.step = 3
        lineRenderer.lineWidth = lineWidth
        lineRenderer.lineColor = color
        setupBounds(rect, z)
    }

    fun setupBounds(rect: GRectF, z: Float) {
        // The corners go from the x/y minimum, then along the width, then along the height, so the
        // outline runs around the rectangle without crossing itself.
        setupBounds(
            listOf(
                GVector2(rect.x, rect.y),
                GVector2(rect.x + rect.width, rect.y),
                GVector2(rect.x + rect.width, rect.y + rect.height),
                GVector2(rect.x, rect.y + rect.height)
            ), z
        )
    }

    /**
     * 四隅を順に結んで閉じた枠にする。
     */
    fun setupBounds(corners: List<GVector2>, z: Float) {
        val n = corners.size
        val points = ArrayList<GVector2>(n * 2)
        for (i in 0 until n) {
            points.add(corners[i])
            // The modulo pairs the last corner with the first. Four corners give eight points and
            // four segments, and an empty list gives none.
            points.add(corners[(i + 1) % n])
        }
        setLineSegments(points, z)
    }
}
