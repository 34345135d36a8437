/*
 * Turns one labelled region of the region map into a PolygonCandidate by masking it, tracing its
 * outline from a seed pixel in two directions and joining the two halves. createPolygon first
 * requires exactly one region still open in the context and no secondary-map value above 10. The
 * mask goes through OutlineTrimmer, the first white pixel in row-major order becomes the seed, and
 * both traces start there. joinContours then extends both path ends along their last direction
 * inside the untrimmed mask and sums all lengths into the score; any step that finds nothing
 * returns null.
 */
package com.telvifen.graphics.image.polygonMaker2

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor
import jp.telvifen.type_editor.EditorPoint
import jp.telvifen.type_editor.PixelPoint
import java.awt.Point
import java.awt.geom.Point2D
import java.awt.image.BufferedImage
import kotlin.math.roundToInt

object PolygonMaker {

    /**
     * Eight neighbour steps as (dx, dy), indexed 0 to 7; traceContour picks from them by index, so
     * their order decides which neighbour is tried first.
     */
    private val clockwiseOffsets = arrayOf(
        intArrayOf(-1,  1),
        intArrayOf( 0,  1),
        intArrayOf( 1,  1),
        intArrayOf( 1,  0),
        intArrayOf( 1, -1),
        intArrayOf( 0, -1),
        intArrayOf(-1, -1),
        intArrayOf(-1,  0)
    )

    /**
     * The same eight neighbours starting at (1, 0) and turning the other way, so a trace from the
     * same seed runs in the opposite direction.
     */
    private val counterClockwiseOffsets = arrayOf(
        intArrayOf( 1, 0),
        intArrayOf( 1, 1),
        intArrayOf( 0, 1),
        intArrayOf(-1, 1),
        intArrayOf(-1, 0),
        intArrayOf(-1,-1),
        intArrayOf( 0,-1),
        intArrayOf( 1,-1)
    )

    fun createPolygon(context: PolygonMakerContext, seedLabel: Int): PolygonCandidate? {
        if (!hasSingleOpenContour(context)) return null
        if (!isWithinLimit(context)) return null
        return buildPolygon(context, seedLabel)
    }

    /**
     * Counts RegionInfo entries not yet marked done; both zero and two or more open regions
     * reject.
     */
    private fun hasSingleOpenContour(context: PolygonMakerContext): Boolean {
        var openCount = 0
        val labels = context.contours.regionInfos
        for (info in labels) {
            if (!info.done) {
                openCount++
            }
        }
        return (openCount == 1)
    }

    /**
     * Scans every cell; a single byte above 10 rejects the whole context, while an empty map
     * passes.
     */
    private fun isWithinLimit(context: PolygonMakerContext): Boolean {
        for (y in 0 until context.secondaryMap.height) {
            for (x in 0 until context.secondaryMap.width) {
                if (context.secondaryMap.getByteAt(x, y) > 10) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Both traces and the final validity check use the trimmed image, while joinContours measures
     * its end extensions against the untrimmed mask.
     */
    private fun buildPolygon(context: PolygonMakerContext, seedLabel: Int): PolygonCandidate? {
        val maskImage = renderMask(context, seedLabel)
        val trimmed = OutlineTrimmer.instance.trimOutline(maskImage)
        val seedPoint = findFirstWhitePixel(trimmed) ?: return null

        val clockwiseTrace = traceContour(trimmed, seedPoint, clockwiseOffsets)
        val clockwisePoints = clockwiseTrace.first
        val lengthA = clockwiseTrace.second

        val ccwTrace = traceContour(trimmed, seedPoint, counterClockwiseOffsets)
        val polygonCandidate = joinContours(
            clockwisePoints, lengthA,
            ccwTrace.first, ccwTrace.second,
            seedPoint, maskImage
        ) ?: return null

        if (!polygonCandidate.isValid(trimmed)) return null
        return polygonCandidate
    }

    /**
     * Pixels whose label equals seedLabel become white; all others keep the value of the freshly
     * created image, which starts at zero, that is black.
     */
    private fun renderMask(context: PolygonMakerContext, seedLabel: Int): BufferedImage {
        val width = context.width
        val height = context.height
        val mask = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)

        for (y in 0 until height) {
            for (x in 0 until width) {
                if (context.getPixel(x, y) == seedLabel) {
                    mask.setRGB(x, y, CColor(255, 255, 255).argb)
                }
            }
        }
        return mask
    }

    /**
     * Scans rows top to bottom and each row left to right, so the seed is the topmost, then
     * leftmost, white pixel; returns null when no pixel is white.
     */
    private fun findFirstWhitePixel(image: BufferedImage): PixelPoint? {
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                if (image.getRGB(x, y) == CColor(255, 255, 255).argb) {
                    return PixelPoint(x, y)
                }
            }
        }
        return null
    }

    // Follows the white boundary from the seed point; returns an empty path if it closes on itself
    private fun traceContour(
        image: BufferedImage,
        seedPoint: PixelPoint,
        initialOffsets: Array<IntArray>
    ): Pair<Array<PixelPoint>, Double> {
        var current = seedPoint
        // Starting at 2 makes the first search begin at index (2 + 6) % 8 = 0.
        var directionIndex = 2
        val pathPoints = ArrayList<PixelPoint>()
        var totalLength = 0.0

        while (true) {
            // Each search starts two slots behind the last move and stops before directionIndex +
            // 3, so at most five neighbours are tried; after a move with index 4 the candidates
            // are 2, 3, 4, 5 and 6.
            var step = (directionIndex + 6) % 8
            val endStep = (directionIndex + 3) % 8
            var moved = false

            while (step != endStep) {
                val offset = initialOffsets[step]
                val nx = current.x + offset[0]
                val ny = current.y + offset[1]

                // getRGB has no bounds check, so neighbours outside the image are skipped before
                // the lookup.
                if (nx in 0 until image.width && ny in 0 until image.height &&
                    image.getRGB(nx, ny) == CColor(255, 255, 255).argb) {
                    // Reaching the first recorded point again means the boundary closes into a
                    // loop; the path is discarded and its length reported as 0.
                    if (pathPoints.size > 0 && pathPoints[0] == PixelPoint(nx, ny)) {
                        pathPoints.clear()
                        return Pair(pathPoints.toTypedArray(), 0.0)
                    }

                    pathPoints.add(PixelPoint(nx, ny))
                    // Adds 1 for a straight step and about 1.414 for a diagonal one.
                    val segLen = Math.sqrt((offset[0].toFloat() * offset[0] + offset[1].toFloat() * offset[1]).toDouble()).toFloat()
                    totalLength += segLen
                    directionIndex = step
                    current = PixelPoint(nx, ny)
                    moved = true
                    break
                }
                step = (step + 1) % 8
            }
            // The trace ends when none of the tried neighbours is white, leaving an open path that
            // leads away from the seed.
            if (!moved) break
        }
        return Pair(pathPoints.toTypedArray(), totalLength)
    }

    private fun joinContours(
        first: Array<PixelPoint>,
        lengthA: Double,
        second: Array<PixelPoint>,
        lengthB: Double,
        baseLog: PixelPoint,
        maskImage: BufferedImage
    ): PolygonCandidate? {
        // The first path is reversed, so the result runs from its far end through the seed and out
        // along the second path; the second path is left out when both paths end on the same
        // pixel.
        val finalPoints = ArrayList<PixelPoint>()
        var totalLength = 0.0

        if (first.isNotEmpty()) {
            finalPoints.addAll(first.reversedArray())
            totalLength += lengthA + baseLog.distance(first[0] as Point2D)
        }

        finalPoints.add(baseLog)
        if (second.isNotEmpty() && (first.isEmpty() || !(first.last() == second.last()))) {
            finalPoints.addAll(second)
            totalLength += lengthB + baseLog.distance(second[0] as Point2D)
        }

        // Fewer than six points rejects, which also leaves measureTraceLength at least six points
        // for its takeLast(6).
        if (finalPoints.size < 6) return null

        // The list is extended at its end, reversed so the other end becomes last and extended
        // again, then reversed back so it keeps the joined order.
        totalLength += measureTraceLength(finalPoints, maskImage)
        finalPoints.reverse()
        totalLength += measureTraceLength(finalPoints, maskImage)
        finalPoints.reverse()

        return PolygonCandidate(finalPoints.toTypedArray(), totalLength)
    }

    // Extends the path along its last direction while the mask stays white
    private fun measureTraceLength(points: MutableList<PixelPoint>, maskImage: BufferedImage): Double {
        // The direction runs from the sixth-from-last point to the last one, normalized and scaled
        // by 0.5 so the cursor advances in half-pixel steps.
        val normalizedDirection = GVector2(
            EditorPoint(points.takeLast(6)[0] as Point),
            EditorPoint(points.last() as Point)
        ).normalize().mul_(0.5f)

        var totalLength = 0.0
        var traceCursor = EditorPoint(points.last() as Point)

        while (true) {
            val cursor = EditorPoint(traceCursor.x + normalizedDirection.x.toDouble(), traceCursor.y + normalizedDirection.y.toDouble())

            // Keeps stepping while the rounded cursor still lands on the current last point, so
            // every sample is a different pixel from the one before.
            while (cursor.x.roundToInt() == (points.last()).x && cursor.y.roundToInt() == (points.last()).y) {
                cursor.x += normalizedDirection.x.toDouble()
                cursor.y += normalizedDirection.y.toDouble()
            }

            val sample = PixelPoint(cursor.x.roundToInt(), cursor.y.roundToInt())
            // Stops at the image edge or at the first non-white mask pixel; the length gathered so
            // far is returned and the points already added stay in the list.
            if (sample.x < 0 || sample.x >= maskImage.width) return totalLength
            if (sample.y < 0 || sample.y >= maskImage.height) return totalLength
            if (maskImage.getRGB(sample.x, sample.y) != CColor(255, 255, 255).argb) return totalLength

            // Each accepted sample is appended, so the next comparison treats it as the last
            // point.
            totalLength += sample.distance(points.last() as Point2D)
            points.add(sample)
            traceCursor = cursor
        }
    }
}
