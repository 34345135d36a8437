/*
 * Builds a cubic Bezier LDPath through every control point in order, using the difference of
 * neighbouring pos values as each segment's parameter span. buildPath first sets a tangent for
 * each point. It uses one shared array when no point before the last is a corner, and separate in
 * and out arrays otherwise. It then refines the tangents over several passes with forwardTangent,
 * backwardTangent and blendTangent, and turns each one into Bezier handles one third of the span
 * long. Endpoint estimates read their neighbour's tangent, so interior tangents must be set first.
 */
package com.telvifen.cubism.doc.animation.movie.effect.attr.xy

import jp.telvifen.type_editor.ClippingMaskPool
import jp.telvifen.type_editor.EditorPoint
import jp.telvifen.type_editor.LDPath
import jp.lanlanex.graphics.geom.Vector2d

/**
 * Builds a smooth cubic Bezier path through a sequence of control points,
 * keeping sharp tangents at points marked as corners.
 */
object SmoothCurveBuilder {

    private const val logEnabled = false
    private const val iterationsEnabled = true
    /**
     * Number of refinement passes buildPath runs while iterationsEnabled is true.
     */
    private const val iterationCount = 3

    // Weighted average of the backward and forward tangents at a point
    private fun blendTangent(index: Int, points: Array<CPtTNS>, segmentLengths: DoubleArray, outTangents: Array<Vector2d?>, inTangents: Array<Vector2d?>?, count: Int): Vector2d {
        val previous = (index - 1 + count) % count
        // The backward estimate is weighted by the following segment's length and the forward one
        // by the preceding segment's, so lengths 1 before and 3 after give (3 * backward + 1 *
        // forward) / 4, and the shorter side's estimate dominates.
        var blended = backwardTangent(index, points, segmentLengths, inTangents, outTangents, count).mul_(segmentLengths[index])
        blended = blended.add_(((forwardTangent(index, points, segmentLengths, inTangents, outTangents, count).mul_(segmentLengths[previous]) as EditorPoint)))
        return blended.mul_(1.0f / (segmentLengths[previous] + segmentLengths[index]))
    }

    /**
     * Replaces each entry with the length() of a ClippingMaskPool built from the same start point,
     * handles and end point that buildPath passes to curveTo, reading one shared tangent array,
     * and prints the summed total.
     */
    private fun updateSegmentLengths(points: Array<CPtTNS>, count: Int, segmentCount: Int, segmentLengths: DoubleArray, tangents: Array<Vector2d?>) {
        var total = 0.0
        for (i in 0..segmentCount - 1) {
            val next = (i + 1) % count
            val start = tangents[i]!!.mul_new(segmentLengths[i])
            val end = tangents[next]!!.mul_new(segmentLengths[i])
            segmentLengths[i] = ClippingMaskPool(points[i].x, points[i].y, points[i].x + (start.x / 3.0), points[i].y + (start.y / 3.0), points[next].x - (end.x / 3.0), points[next].y - (end.y / 3.0), points[next].x.toDouble(), points[next].y.toDouble()).length()
            total += segmentLengths[i]
        }
        println("maxDist : $total")
    }

    fun buildPath(points: Array<CPtTNS>): LDPath {
        val length = points.size
        val segmentCount = length - 1
        val path = LDPath()
        // Fewer than three points need no tangents: none gives an empty path, one a lone moveTo,
        // two a straight line.
        if (length < 1) {
            return path
        }
        if (length == 1) {
            path.moveTo(points[0].x, points[0].y)
            return path
        }
        if (length == 2) {
            path.moveTo(points[0].x, points[0].y)
            path.lineTo(points[1].x, points[1].y)
            return path
        }
        // Each entry is the pos difference of a segment's end points, not a geometric distance,
        // and serves as the Bezier parameter span; the tangent estimates divide by it, so pos must
        // increase.
        val segmentLengths = DoubleArray(segmentCount)
        var totalLength = 0.0
        var hasCorner = false
        // The loop stops before the last point, so a corner flag on the final point alone never
        // selects separate in and out tangents.
        for (i in 0..segmentCount - 1) {
            segmentLengths[i] = (points[(i + 1) % length].pos - points[i].pos).toDouble()
            totalLength += segmentLengths[i]
            hasCorner = hasCorner or points[i].isCorner
        }
        var outTangents: Array<Vector2d?>
        var inTangents: Array<Vector2d?>?
        if (!hasCorner) {
            outTangents = arrayOfNulls(length)
            inTangents = null
        } else {
            outTangents = arrayOfNulls(length)
            inTangents = arrayOfNulls(length)
        }
        if (!hasCorner) {
            var i = 1
            while (i <= length - 1 - 1) {
                // The interior tangent comes from the unit vectors between the point and each
                // neighbour, normalised to length 1, so pos spacing plays no part yet.
                outTangents[i] = Vector2d(points[i].toLDPointF(), points[i + 1].toLDPointF()).unit().sub_(Vector2d(points[i].toLDPointF(), points[i - 1].toLDPointF()).unit() as EditorPoint).unit()
                i++
            }
            // Endpoints come last because forwardTangent and backwardTangent read the neighbouring
            // interior tangent, which must already be set.
            outTangents[0] = forwardTangent(0, points, segmentLengths, inTangents, outTangents, length)
            outTangents[length - 1] = backwardTangent(length - 1, points, segmentLengths, inTangents, outTangents, length)
        } else {
            // Smooth interior points get one tangent shared by both sides; corners are left to the
            // next loop, which reads these values.
            for (i in 1..length - 1 - 1) {
                if (!points[i].isCorner) {
                    inTangents!![i] = Vector2d(points[i].toLDPointF(), points[i + 1].toLDPointF()).unit().sub_(Vector2d(points[i].toLDPointF(), points[i - 1].toLDPointF()).unit() as EditorPoint).unit()
                    outTangents[i] = inTangents[i]
                }
            }
            for (i in 1..length - 1 - 1) {
                if (points[i].isCorner) {
                    // A corner borrows its neighbour's estimate only when that neighbour is a
                    // smooth interior point whose in tangent is set above; beside another corner
                    // or the not-yet-set last point, it falls back to the unit chord toward the
                    // next point.
                    outTangents[i] = if (i != length - 2 && !points[i + 1].isCorner) forwardTangent(i, points, segmentLengths, inTangents, outTangents, length) else Vector2d(points[i].toLDPointF(), points[i + 1].toLDPointF()).unit()
                    // Mirror rule for the incoming side: the first point's tangent is not set yet,
                    // so i == 1 also falls back to the chord.
                    inTangents!![i] = if (i != 1 && !points[i - 1].isCorner) backwardTangent(i, points, segmentLengths, inTangents, outTangents, length) else Vector2d(points[i - 1].toLDPointF(), points[i].toLDPointF()).unit()
                }
            }
            // Ends follow the same rule: a corner neighbour gives the chord direction, otherwise
            // the natural end estimate; the first point's in and the last point's out copy the
            // other side.
            if (points[1].isCorner) {
                outTangents[0] = Vector2d(points[0].toLDPointF(), points[1].toLDPointF()).unit()
            } else {
                outTangents[0] = forwardTangent(0, points, segmentLengths, inTangents, outTangents, length)
            }
            inTangents!![0] = outTangents[0]
            if (points[length - 2].isCorner) {
                inTangents[length - 1] = Vector2d(points[length - 2].toLDPointF(), points[length - 1].toLDPointF()).unit()
            } else {
                inTangents[length - 1] = backwardTangent(length - 1, points, segmentLengths, inTangents, outTangents, length)
            }
            outTangents[length - 1] = inTangents[length - 1]
        }
        val iterations = if (iterationsEnabled) iterationCount else 0

        // Refine the tangents over several passes
        if (iterations > 0) {
            // With corners each pass writes into spare arrays and then swaps them in, so every
            // estimate within a pass reads only the previous pass's tangents.
            var newInTangents: Array<Vector2d?>? = if (!hasCorner) null else arrayOfNulls(length)
            var newOutTangents: Array<Vector2d?>? = if (!hasCorner) null else arrayOfNulls(length)
            for (iteration in 0..(iterations - 1)) {
                if (logEnabled) {
                    updateSegmentLengths(points, length, segmentCount, segmentLengths, outTangents)
                }
                if (hasCorner) {
                    var i = 1
                    while (i <= length - 1 - 1) {
                        val previous = (i - 1 + length) % length
                        val next = (i + 1) % length
                        if (points[i].isCorner) {
                            // A corner keeps its previous tangent on a side facing a corner,
                            // otherwise it re-estimates from that neighbour's current tangent.
                            newOutTangents!![i] = if (points[next].isCorner) outTangents[i] else forwardTangent(i, points, segmentLengths, inTangents, outTangents, length)
                            newInTangents!![i] = if (points[previous].isCorner) inTangents!![i] else backwardTangent(i, points, segmentLengths, inTangents, outTangents, length)
                        } else {
                            newInTangents!![i] = blendTangent(i, points, segmentLengths, outTangents, inTangents, length)
                            newOutTangents!![i] = newInTangents[i]
                        }
                        i++
                    }
                    // The first point's in tangent and the last point's out tangent are not
                    // refreshed; no estimate or curve segment reads those slots.
                    newOutTangents!![0] = if (points[1].isCorner) outTangents[0] else forwardTangent(0, points, segmentLengths, inTangents, outTangents, length)
                    newInTangents!![length - 1] = if (points[length - 2].isCorner) inTangents!![length - 1] else backwardTangent(length - 1, points, segmentLengths, inTangents, outTangents, length)
                    val previousIn = inTangents
                    inTangents = newInTangents
                    newInTangents = previousIn
                    val previousOut = outTangents
                    outTangents = newOutTangents
                    newOutTangents = previousOut
                } else {
                    // Updates one array in place with a one-step delay: the value for i - 1 waits
                    // in pending until point i has read the old i - 1, so the pass sees only the
                    // previous pass's tangents.
                    var pending = forwardTangent(0, points, segmentLengths, inTangents, outTangents, length)
                    var i = 1
                    while (i <= length - 1 - 1) {
                        val blended = blendTangent(i, points, segmentLengths, outTangents, inTangents, length)
                        outTangents[i - 1] = pending
                        i++
                        pending = blended
                    }
                    // Runs before slot length - 2 is overwritten, so the last point also reads the
                    // previous pass's neighbour.
                    outTangents[length - 1] = backwardTangent(length - 1, points, segmentLengths, inTangents, outTangents, length)
                    outTangents[length - 2] = pending
                }
                if (!hasCorner) {
                    var i = 1
                    while (i <= length - 1 - 1) {
                        // before and after are the squared chord length divided by the pos gap on
                        // each side; the factor 4ab / (a + b)^2 is 1 when they match and smaller
                        // as they differ, e.g. 1 and 3 give 12 / 16 = 0.75.
                        val before = Vector2d.distanceSq(points[i].toLDPointF(), points[i - 1].toLDPointF()) / (points[i].pos - points[i - 1].pos)
                        val after = Vector2d.distanceSq(points[i + 1].toLDPointF(), points[i].toLDPointF()) / (points[i + 1].pos - points[i].pos)
                        val sumSquared = (before + after) * (before + after)
                        if (sumSquared != 0.0) {
                            // The shrunk tangents feed the next pass and, after the last one, set
                            // the handle lengths.
                            outTangents[i]!!.mul_(((4.0 * before) * after) / sumSquared)
                        }
                        i++
                    }
                }
            }
        }
        path.moveTo(points[0].x, points[0].y)
        if (hasCorner) {
                var i = 0
                while (i <= segmentCount - 1) {
                    val next = (i + 1) % length
                    // Hermite to Bezier: each handle lies one third of the way along the tangent
                    // scaled by the span, so a span of 3 and tangent (1, 0) put the first handle
                    // one unit past the start point.
                    val start = outTangents[i]!!.mul_new(segmentLengths[i])
                    // The end handle uses the next point's in tangent, which lets a corner's two
                    // sides differ.
                    val end = inTangents!![next]!!.mul_new(segmentLengths[i])
                    path.curveTo(points[i].x + (start.x / 3.0), points[i].y + (start.y / 3.0), points[next].x - (end.x / 3.0), points[next].y - (end.y / 3.0), points[next].x.toDouble(), points[next].y.toDouble())
                    i++
                }
        } else {
                var i = 0
                while (i <= segmentCount - 1) {
                    val next = (i + 1) % length
                    val start = outTangents[i]!!.mul_new(segmentLengths[i])
                    val end = outTangents[next]!!.mul_new(segmentLengths[i])
                    path.curveTo(points[i].x + (start.x / 3.0), points[i].y + (start.y / 3.0), points[next].x - (end.x / 3.0), points[next].y - (end.y / 3.0), points[next].x.toDouble(), points[next].y.toDouble())
                    ++i
                }
        }
        return path
    }

    // Tangent at a point estimated from the following segment
    private fun forwardTangent(index: Int, points: Array<CPtTNS>, segmentLengths: DoubleArray, inTangents: Array<Vector2d?>?, outTangents: Array<Vector2d?>, count: Int): Vector2d {
        // Natural end estimate: 3 * chord / span minus the neighbour's tangent, halved, gives zero
        // second derivative at this point; chord (3, 0), span 3 and neighbour (1, 0) give ((3, 0)
        // - (1, 0)) / 2 = (1, 0).
        val next = (index + 1) % count
        val vector2d = Vector2d(points[index].toLDPointF(), points[next].toLDPointF())
        vector2d.mul_(3 / segmentLengths[index])
         // Reads the neighbour's in tangent when separate arrays exist, otherwise its single
         // shared tangent.
         return if (inTangents == null) vector2d.sub_(outTangents[next] as EditorPoint?).mul_(0.5) else vector2d.sub_(inTangents[next] as EditorPoint?).mul_(0.5)
    }

    // Tangent at a point estimated from the preceding segment
    private fun backwardTangent(index: Int, points:  Array<CPtTNS>, segmentLengths: DoubleArray, inTangents: Array<Vector2d?>?, outTangents: Array<Vector2d?>, count: Int): Vector2d {
        // Same estimate over the preceding segment, always reading the previous point's out
        // tangent.
        val previous = (index - 1 + count) % count
        val vector2d = Vector2d(points[previous].toLDPointF(), points[index].toLDPointF())
        vector2d.mul_(3 / segmentLengths[previous])
          return  vector2d.sub_(outTangents[previous] as EditorPoint?).mul_(0.5)
    }
}
