/*
 * Builds one region's outline from its point loop: anchors go where a per-point sample turns with
 * large magnitude, spaced by accumulated distance along those turns, long gaps get evenly spaced
 * extra points, and the result becomes polygon.outer. One inner point is then traced from each
 * outline point through EdgeTracer, densified and stored as polygon.holes. refine must run these
 * steps in order, since finishEdges reads the outer list that processEdges sets.
 */
package com.telvifen.graphics.image.polygonMaker2

import jp.telvifen.type_editor.ContourPoint
import jp.telvifen.type_editor.EditorPoint
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

class AutoPolygonMaker(
    private val builder: PolygonBridge,
    private val config: PolygonMakerContext,
    private val settings: PolygonParams,
    private val index: Int
) : Refiner {

    private val tracer = EdgeTracer(config)
    private val polygon: Region = builder.getPolygon(index)
    /**
     * Spacing shrinks with the square root of outerDensity: boundsIntervalScale 10 and
     * outerDensity 4 give 10 / 2 = 5, while a density of zero leaves the scale itself.
     */
    private val spacing: Double = computeSpacing()
    private val threshold: Double = config.cornerAngleThreshRad

    private fun computeSpacing(): Double {
        return if (config.outerDensity != 0.0) {
            config.boundsIntervalScale * 1.0 / sqrt(config.outerDensity)
        } else {
            config.boundsIntervalScale
        }
    }

    /**
     * Returns false and leaves outer and holes untouched when the region has no points; otherwise
     * it always returns true.
     */
    override fun refine(): Boolean {
        val limit = computeLimit()
        if (polygon.points == null || polygon.points!!.isEmpty()) return false
        processEdges(limit)
        finishEdges()
        applyCorrection()
        return true
    }

    private fun computeLimit(): Double =
        builder.measureLength(polygon, index, settings.boundsMargin, settings.bounds)

    private fun processEdges(limit: Double) {
        val anchors = ArrayList<EditorPoint>()
        val guides = HashSet<ContourPoint>()
        anchors.addAll(collectAnchors(guides))
        // Fewer than two anchors cannot form spans; fewer than three points, as the corners of a
        // shape smaller than the spacing leave, make no outline: the bounds are set directly.
        if (anchors.size >= 2) subdivideEdges(anchors, limit, guides)
        if (anchors.size < 3) {
            builder.setBounds(polygon, threshold, spacing, limit, settings.polygonMargin)
        } else {
            // This method assigns polygon.outer only in this branch; after setBounds, finishEdges
            // traces from whatever outer then holds.
            builder.smoothPolygons(anchors, settings.polygonMargin, polygon.points!!, guides)
            polygon.outer = anchors
        }
    }

    private fun finishEdges() {
        val candidates = traceCandidates()
        densifyEdges(candidates)
        builder.scalePoints(candidates, spacing * 0.2)
        builder.updatePoints(candidates)
        polygon.holes = candidates
    }

    private fun applyCorrection() {
        builder.adjustPoint(polygon, index, settings.baseDensity, settings.scaledBoundsMargin, settings.bounds)
    }

    private fun collectAnchors(guides: HashSet<ContourPoint>): Array<EditorPoint> {
        val samples = builder.computeSamples(polygon.points!!)
        val extremaArr = findExtrema(samples)

        // Starts from the extremum with the largest sample magnitude; with no extrema no anchors
        // result.
        val maxIndex = extremaArr.indices.maxByOrNull { abs(samples[extremaArr[it]]) }
        val anchors = ArrayList<EditorPoint>()

        if (maxIndex != null) {
            builder.applyEdgeFilter(anchors, -1, polygon.points!![extremaArr[maxIndex]], extremaArr[maxIndex], guides)
            var prev = polygon.points!![extremaArr[maxIndex]]
            var i = (maxIndex + 1) % extremaArr.size
            var sum = 0.0
            var last = prev
            while (i != maxIndex) {
                val curr = polygon.points!![extremaArr[i]]
                // Distance accumulates between consecutive extrema: with spacing 5 and gaps of 2,
                // 2 and 2, the third reaches 6, becomes an anchor and the sum restarts.
                sum += curr.distance(last)
                last = curr
                if (sum > spacing) {
                    builder.applyEdgeFilter(anchors, -1, curr, extremaArr[i], guides)
                    prev = curr
                    sum = 0.0
                }
                i = (i + 1) % extremaArr.size
            }
        }
        return anchors.toTypedArray()
    }

    /**
     * Records index i when the first difference turns sign and |samples[i]| exceeds threshold, i
     * being one past the turning sample; starting from the last two samples compares index 0
     * across the wrap. Samples [1, 4, 2, 0] with threshold 1 give only 2: its step of -2 follows
     * +3 and |2| > 1.
     */
    private fun findExtrema(samples: DoubleArray): Array<Int> {
        var prev = samples[samples.size - 1]
        var prev2 = prev - samples[samples.size - 2]
        val result = ArrayList<Int>()
        for (i in samples.indices) {
            val curr = samples[i]
            val curr2 = curr - prev
            if (prev2 * curr2 < 0.0 && abs(samples[i]) > threshold) {
                result.add(i)
            }
            prev2 = curr2
            prev = curr
        }
        return result.toTypedArray()
    }

    private fun subdivideEdges(anchors: ArrayList<EditorPoint>, limit: Double, guides: HashSet<ContourPoint>) {
        val m = polygon.points!!
        // The ratio converts a span of point indices into length: limit 200 over 100 points gives
        // 2 per index.
        val ratio = if (m.isNotEmpty()) limit / m.size else 1.0
        val updated = PolygonBridge.collectIndices(anchors)
        for (i in updated.indices) {
            val from = updated[i] ?: break
            val to = updated[(i + 1) % updated.size] ?: break
            val span = if (to > from) to - from else m.size - from + to
            val segLen = span * ratio
            if (spacing != 0.0) {
                // The factor 1.2 inflates the count and count - 1 points are inserted: from 10 to
                // 30 with ratio 2 and spacing 10 gives segLen 40, count floor(4.8) = 4, and points
                // at indices 15, 20 and 25.
                val count = floor(segLen / spacing * 1.2).toInt()
                for (j in 1 until count) {
                    val idx = (from + (span.toFloat() / count) * j).roundToInt() % m.size
                    builder.applyEdgeFilter(anchors, -1, m[idx], idx, guides)
                }
            }
        }
    }

    private fun traceCandidates(): ArrayList<EditorPoint> {
        val traced = ArrayList<EditorPoint>()
        for (i in polygon.outer.indices) {
            val start = polygon.outer[i]
            // A global flag picks tracing from the point itself or from the midpoint of its edge
            // to the next, wrapping last to first; null results are dropped.
            val next = if (PolygonMakerContext.useAverageDirection()) {
                tracer.traceFrom(start, index, spacing, settings.innerMargin)
            } else {
                val end = polygon.outer[(i + 1) % polygon.outer.size]
                tracer.traceBetween(start, end, 0.5, index, spacing, settings.innerMargin)
            }
            if (next != null) traced.add(next)
        }
        return traced
    }

    private fun densifyEdges(points: ArrayList<EditorPoint>) {
        val gap = spacing * 0.9
        if (gap == 0.0) return

        if (points.isEmpty()) return
        // Starting from the last point closes the ring.
        var prev = points.last()
        var i = 0
        while (i < points.size) {
            val cur = points[i]
            // The gap is 0.9 spacing and 0.3 is subtracted before truncating: spacing 10 and a
            // distance of 30 give 3.03, so 3 points at t = 0.25, 0.5 and 0.75; a distance of 10
            // gives 0.81 and none.
            val count = (cur.distance(prev) / gap - 0.3).toInt()
            if (count > 0) {
                var added = 0
                for (j in 0 until count) {
                    val t = (j + 1.0) / (count + 1.0)
                    val inserted = tracer.traceBetween(prev, cur, t, index, spacing, settings.innerMargin)
                    if (inserted != null) {
                        // Insertions go before cur in order, so they sit between prev and cur;
                        // prev then takes the original cur, not an inserted point.
                        points.add(i + added, inserted)
                        added++
                    }
                }
                // Skips past inserted points.
                i += added
            }
            i++
            prev = cur
        }
    }

    companion object
}
