package com.telvifen.cubism.view.context.temporaryHandler.path

import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.cubism.view.context.temporaryHandler.ABinder
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2

/**
 * The handles of the path handler: control points of a curve laid through the bound points. Each
 * point keeps where it lies along the curve and how far beside it, so bending the curve bends the
 * points with it. A press away from the control points adds one there; Shift and a press on one
 * removes it.
 */
class PathBinder : ABinder() {
    /** The control points of the curve (canvas). */
    val ctrlPoints = ArrayList<GVector2>()

    /** For each bound point: its place along the curve (0..1) and its offset from it. */
    private val places = ArrayList<FloatArray>()

    /**
     * Index into ctrlPoints of the grabbed point, or null.
     */
    private var grabbed: Int? = null

    override fun onBind(positions: List<GVector2>) {
        ctrlPoints.clear()
        val r = if (positions.isEmpty()) GRectF(0f, 0f, 1f, 1f) else GRectF.boundingRect(positions)
        // The curve runs along the longer side of the points' bounds, through its middle.
        val from = if (r.width >= r.height) GVector2(r.minX, r.centerY) else GVector2(r.centerX, r.minY)
        val to = if (r.width >= r.height) GVector2(r.maxX, r.centerY) else GVector2(r.centerX, r.maxY)
        // With 3 initial points the fractions are 0, 0.5 and 1, so the middle point lands at (50,
        // 20) in the example above.
        for (i in 0 until INITIAL_POINTS) ctrlPoints += from.interpolate(to, i / (INITIAL_POINTS - 1f))
        place(positions)
    }

    /** Finds the place of each of [positions] along the current curve. */
    private fun place(positions: List<GVector2>) {
        places.clear()
        // Each point is projected onto the nearest segment of the sampled curve.
        val curve = calcLine(SAMPLES)
        for (p in positions) {
            var best = floatArrayOf(0f, 0f)
            var bestDistance = Float.MAX_VALUE
            for (i in 0 until curve.size - 1) {
                val a = curve[i]
                val ab = curve[i + 1] - a
                val lengthSq = ab.lengthSq()
                // t is clamped to the segment; a zero-length segment gives t 0.
                val t = if (lengthSq > 0f) ((p - a) dotProduct ab / lengthSq).coerceIn(0f, 1f) else 0f
                val onCurve = a.interpolate(curve[i + 1], t)
                val d = onCurve.distance(p)
                if (d < bestDistance) {
                    bestDistance = d
                    // The same perpendicular mapPosition uses, so the signed offset puts the point
                    // back on the same side.
                    val normal = ab.normalize_new().norm_new()
                    // u = (i + t) / (size - 1). Three control points give 33 samples, so i 8 with
                    // t 0.5 gives 8.5 / 32.
                    best = floatArrayOf((i + t) / (curve.size - 1), (p - onCurve) dotProduct normal)
                }
            }
            places += best
        }
    }

    override fun mapPosition(index: Int, original: GVector2): GVector2 {
        val (u, offset) = places[index].let { it[0] to it[1] }
        // The curve is sampled again on every call, so it always reflects the current control
        // points.
        val curve = calcLine(SAMPLES)
        val f = u.coerceIn(0f, 1f) * (curve.size - 1)
        // Capping i at size - 2 makes u 1 land on the last sample through the last segment with a
        // fraction of 1.
        val i = f.toInt().coerceAtMost(curve.size - 2)
        val a = curve[i]
        val b = curve[i + 1]
        return a.interpolate(b, f - i) + (b - a).normalize_new().norm_new() * offset
    }

    override fun grab(position: GVector2, radius: Float, context: ActionFormLookup): Boolean {
        val hit = checkHitPointIndex(position, radius)
        // Taken before the control points change, so re-placing keeps the points where they are
        // now rather than where they were bound.
        val current = boundPositions.indices.map { mapPosition(it, boundPositions[it]) }
        if (context.isShiftDown) {
            // At least two control points are always kept.
            if (hit != null && ctrlPoints.size > 2) {
                ctrlPoints.removeAt(hit)
                place(current)
            }
            grabbed = null
            // A Shift press never starts a drag.
            return false
        }
        // A press away from the control points adds one there and grabs it at once.
        grabbed = hit ?: insertPoint(position).also { place(current) }
        return true
    }

    /** Puts a control point at [position] between the two it lies nearest to; returns its index. */
    private fun insertPoint(position: GVector2): Int {
        // The gap whose two ends are nearest in sum; with fewer than two control points the new
        // one is appended.
        val index = (1 until ctrlPoints.size).minByOrNull {
            ctrlPoints[it - 1].distance(position) + ctrlPoints[it].distance(position)
        } ?: ctrlPoints.size
        ctrlPoints.add(index, GVector2(position))
        return index
    }

    override fun drag(position: GVector2, context: ActionFormLookup) {
        val index = grabbed ?: return
        ctrlPoints[index] = GVector2(position)
    }

    override fun adjust(p0: GVector2, p1: GVector2, p2: GVector2, p3: GVector2) {
        val from = p0.interpolate(p3, 0.5f)
        val to = p1.interpolate(p2, 0.5f)
        val n = ctrlPoints.size
        // Evenly spaced between the middles of the left and right edges; maxOf keeps a single
        // point from dividing by zero. The places stay.
        for (i in 0 until n) ctrlPoints[i] = from.interpolate(to, i / maxOf(1f, n - 1f))
    }

    /** The curve through the control points (Catmull-Rom), [divide] samples between each two. */
    fun calcLine(divide: Int): List<GVector2> {
        if (ctrlPoints.size < 2) return ctrlPoints.toList()
        val steps = maxOf(1, divide)
        val result = ArrayList<GVector2>()
        for (i in 0 until ctrlPoints.size - 1) {
            // The end control points are repeated as outer neighbours, so the first and last spans
            // have all four inputs.
            val p0 = ctrlPoints[maxOf(0, i - 1)]
            val p1 = ctrlPoints[i]
            val p2 = ctrlPoints[i + 1]
            val p3 = ctrlPoints[minOf(ctrlPoints.size - 1, i + 2)]
            for (k in 0 until steps) {
                // t runs from 0 up to but not including 1, so each span starts on its control
                // point and the last point is added once at the end: (n - 1) x steps + 1 samples.
                val t = k.toFloat() / steps
                val t2 = t * t
                val t3 = t2 * t
                fun c(a: Float, b: Float, c: Float, d: Float) =
                    0.5f * (2f * b + (-a + c) * t + (2f * a - 5f * b + 4f * c - d) * t2 + (-a + 3f * b - 3f * c + d) * t3)
                result += GVector2(c(p0.x, p1.x, p2.x, p3.x), c(p0.y, p1.y, p2.y, p3.y))
            }
        }
        result += ctrlPoints.last()
        return result
    }

    /** The index of the control point within [radius] of [point], or null. */
    fun checkHitPointIndex(point: GVector2, radius: Float): Int? =
        ctrlPoints.indices.filter { ctrlPoints[it].distance(point) <= radius }.minByOrNull { ctrlPoints[it].distance(point) }

    private companion object {
        const val INITIAL_POINTS = 3
        const val SAMPLES = 16
    }
}
