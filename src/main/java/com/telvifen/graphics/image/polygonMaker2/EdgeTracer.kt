/*
 * Moves a point in three stages, each stepping with a BoundaryPointFinder: along forwardGrid until
 * it reads 0, then along backwardGrid for up to forwardSteps steps or until a nearly opaque image
 * pixel, then along backwardGrid for up to backwardSteps more. Leaving the contour map's width and
 * height at any stage yields null. traceFrom scores candidate steps with AverageIndexScorer, while
 * traceBetween starts on the line between two points and uses PerpendicularIndexScorer with that
 * line's direction.
 */
package com.telvifen.graphics.image.polygonMaker2

import com.telvifen.graphics3d.type.GVector2
import jp.telvifen.type_editor.EditorPoint
import java.awt.image.BufferedImage
import kotlin.math.roundToInt

class EdgeTracer(config: PolygonMakerContext) {

    /**
     * Only the alpha channel of this image is read.
     */
    private val mask: BufferedImage = config.image
    /**
     * Supplies the width and height limits every stage checks, and is passed to each finder call.
     */
    private val size: RegionMap = config.contours
    private val forwardGrid: DistanceGrid = config.primaryMap
    private val backwardGrid: DistanceGrid = config.secondaryMap

    fun traceFrom(
        start: EditorPoint,
        index: Int,
        forwardSteps: Double,
        backwardSteps: Double
    ): EditorPoint? {
        return traceChain(AverageIndexScorer(), start, index, forwardSteps, backwardSteps)
    }

    fun traceBetween(
        from: EditorPoint,
        to: EditorPoint,
        ratio: Double,
        index: Int,
        forwardSteps: Double,
        backwardSteps: Double
    ): EditorPoint? {
        // Equal points give no direction for the perpendicular scorer, so the averaging scorer
        // traces from that point.
        if (from == to) return traceFrom(from, index, forwardSteps, backwardSteps)
        val mid = from.interpolatePt(to, ratio)
        val vector = GVector2(from, to).normalize()
        val finder: BoundaryPointFinder = PerpendicularIndexScorer(vector)
        return traceChain(finder, mid, index, forwardSteps, backwardSteps)
    }

    private fun traceChain(
        finder: BoundaryPointFinder,
        start: EditorPoint,
        index: Int,
        forwardSteps: Double,
        backwardSteps: Double
    ): EditorPoint? {
        val boundary = stepToBoundary(finder, start, index) ?: return null
        val traced = traceAlongImage(finder, boundary, start, index, forwardSteps) ?: return null
        return traceBackward(finder, traced, start, index, backwardSteps)
    }

    private fun stepToBoundary(finder: BoundaryPointFinder, start: EditorPoint, index: Int): EditorPoint? {
        var current = start
        if (current.x < 0.0 || current.y < 0.0 || current.x >= size.width || current.y >= size.height) return null
        // Ends at the first position where forwardGrid reads 0; a null finder result aborts with
        // null, while running out of 9999 steps returns the last position reached.
        for (i in 0 until 9999) {
            val value = forwardGrid.getByteAtPoint(current)
            if (value == 0) break
            // The boolean is false in this stage and true in the two that follow.
            val next = finder.findBoundaryPoint(size, forwardGrid, index, current, value, false, start) ?: return null
            current = next
            if (current.x < 0.0 || current.y < 0.0 || current.x >= size.width || current.y >= size.height) return null
        }
        return current
    }

    private fun traceAlongImage(
        finder: BoundaryPointFinder,
        start: EditorPoint,
        origin: EditorPoint,
        index: Int,
        steps: Double
    ): EditorPoint? {
        var current = start
        if (current.x < 0.0 || current.y < 0.0 || current.x >= size.width || current.y >= size.height) return null
        // Steps truncate, so 5.7 allows 5 steps and a value below 1 returns the start unchanged.
        for (i in 0 until steps.toInt()) {
            val px = current.x.roundToInt()
            val py = current.y.roundToInt()
            // Rounding can leave the map even when the point is inside: x = width - 0.4 rounds to
            // width.
            if (px < 0 || py < 0 || px >= size.width || py >= size.height) return null
            // Stop once a nearly opaque pixel is reached.
            if (((mask.getRGB(px, py) ushr 24) and 0xFF) >= 245) break
            val value = backwardGrid.getByteAtPoint(current)
            // Unlike the first stage, a null finder result ends the stage and keeps the current
            // position.
            val next = finder.findBoundaryPoint(size, backwardGrid, index, current, value, true, origin) ?: break
            current = next
            if (current.x < 0.0 || current.y < 0.0 || current.x >= size.width || current.y >= size.height) return null
        }
        return current
    }

    /**
     * Same stepping as traceAlongImage without the opacity stop, limited to backwardSteps.
     */
    private fun traceBackward(
        finder: BoundaryPointFinder,
        start: EditorPoint,
        origin: EditorPoint,
        index: Int,
        steps: Double
    ): EditorPoint? {
        var current = start
        if (current.x < 0.0 || current.y < 0.0 || current.x >= size.width || current.y >= size.height) return null
        for (i in 0 until steps.toInt()) {
            val value = backwardGrid.getByteAtPoint(current)
            val next = finder.findBoundaryPoint(size, backwardGrid, index, current, value, true, origin) ?: break
            current = next
            if (current.x < 0.0 || current.y < 0.0 || current.x >= size.width || current.y >= size.height) return null
        }
        return current
    }

    companion object
}
