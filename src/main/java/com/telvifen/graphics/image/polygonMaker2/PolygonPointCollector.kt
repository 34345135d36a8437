/*
 * Samples a rectangle on a regular grid and adds to pointList the sample points that carry a given
 * label and pass a distance test. The grid spacing starts at maxLeap and is adjusted so whole
 * cells fill the rectangle, with each sample at the centre of its cell. Which grid and which test
 * apply depends on excludeInnerRatio and on whether targetOver minus a quarter step is negative.
 * Points are appended in row order, and the list is only ever added to.
 */
package com.telvifen.graphics.image.polygonMaker2

import jp.telvifen.type_editor.EditorPoint
import jp.telvifen.type_editor.LDRect
import jp.lanlanex.util.DebugFlags
import java.awt.geom.Point2D

object PolygonPointCollector {

    fun collectGridPoints(
        meshEditor: MeshEditor,
        label: Int,
        targetOver: Double,
        region: Region,
        rect: LDRect,
        excludeInnerRatio: Boolean,
        maxLeap: Double,
        pointList: ArrayList<EditorPoint>,
    ) {
        val holes = region.holes
        val outer = region.outer
        DebugFlags.checkpoint()
        val stepX = maxLeap
        val stepY = maxLeap
        val nearLimit = maxLeap * 0.6
        val nearLimitSq = nearLimit * nearLimit
        // Counts round up, then the spacing shrinks to fit: a width of 25 with maxLeap 10 gives 3
        // columns 8.33 apart, centred 4.17, 12.5 and 20.83 from rect.x.
        val sampleCountX = Math.ceil(rect.width / stepX).toInt()
        val sampleCountY = Math.ceil(rect.height / stepY).toInt()
        val offsetX = rect.width.toDouble() / sampleCountX
        val offsetY = rect.height.toDouble() / sampleCountY
        val shrink = stepX * 0.25
        // A quarter step is subtracted from targetOver; a negative result selects the inner
        // distance grid and a test against its negated value.
        val threshold = targetOver - shrink
        val grid = if (threshold < 0.0) meshEditor.innerDistanceGrid() else meshEditor.outerDistanceGrid()
        var y = 0
        while (y < sampleCountY) {
            val originY = rect.y + offsetY / 2 + y * offsetY
            var xOffsetAccumulator = 0.0
            var x = 0
            while (x < sampleCountX) {
                val originX = rect.x + offsetX / 2 + x * offsetX + xOffsetAccumulator
                val myPoint = EditorPoint(originX, originY)
                // Adding 0.5 before truncating rounds non-negative coordinates to the nearest
                // cell.
                val floatX = (originX + 0.5).toInt()
                val floatY = (originY + 0.5).toInt()
                val labelValue = grid.getShortAt(floatX, floatY)
                // Samples whose cell in the chosen grid carries a different label are skipped
                // before any geometric test.
                if (labelValue != label) {
                    x++
                    continue
                }
                // In this mode a point is kept only if isInside places it inside the holes and the
                // nearest hole is farther than 0.6 × maxLeap, compared in squared form.
                if (excludeInnerRatio) {
                    if (PolygonTracer.isInside(holes, myPoint)) {
                        var nearest = Double.MAX_VALUE
                        for (hole in holes) {
                            val distanceSq = hole.distanceSq(myPoint as Point2D)
                            if (distanceSq < nearest) {
                                nearest = distanceSq
                            }
                        }
                        if (nearest > nearLimitSq) {
                            pointList.add(myPoint)
                        }
                    }
                } else if (threshold < 0.0) {
                    // Keeps points whose byte is at least -threshold, so a threshold of -1.5 needs
                    // 2 or more; when assertions are enabled, the assert also checks that each
                    // kept point lies inside outer.
                    val byteVal = grid.getByteAt(floatX, floatY)
                    if (byteVal >= -threshold) {
                        pointList.add(myPoint)
                        val isInside = PolygonTracer.isInside(outer, myPoint)
                        assert(isInside)
                    }
                } else {
                    // Keeps points whose byte is at or below threshold and that also lie inside
                    // outer.
                    val byteVal = grid.getByteAt(floatX, floatY)
                    if (byteVal <= threshold) {
                        if (PolygonTracer.isInside(outer, myPoint)) {
                            pointList.add(myPoint)
                        }
                    }
                }
                x++
            }
            y++
        }
    }
}
