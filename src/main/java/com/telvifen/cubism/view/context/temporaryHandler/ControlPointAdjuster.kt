/*
 * Spreads apart four control points that lie nearly on one line, changing them in place.
 * adjustControlPoints first asks isNearlyLinear whether every point stays within 0.1 of the line
 * through the farthest pair. If so, classifyDirection picks the axis from the diagonal
 * point0–point2, and each point is pushed 0.1 to one side or the other. The optional points 4 to 7
 * move with the side they are paired with and are skipped when null.
 */
package com.telvifen.cubism.view.context.temporaryHandler

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.MathUtil
import kotlin.math.abs
import kotlin.math.sqrt

object ControlPointAdjuster {
    /**
     * Result of classifyDirection: IDENTICAL wins when both axis offsets are under the loose
     * epsilon, HORIZONTAL when only dy is, VERTICAL when only dx is.
     */
    enum class Alignment {
        HORIZONTAL,
        VERTICAL,
        DIAGONAL,
        IDENTICAL
    }

    private fun classifyDirection(point0: GVector2, point1: GVector2): Alignment {
        val epsilon: Float = MathUtil.getLooseEpsilon()
        val dx: Float = abs(point0.x - point1.x)
        val dy: Float = abs(point0.y - point1.y)
        return if ((dx < epsilon) && (dy < epsilon)) {
            Alignment.IDENTICAL
        } else if (dy < epsilon) {
            Alignment.HORIZONTAL
        } else if (dx < epsilon) {
            Alignment.VERTICAL
        } else {
            Alignment.DIAGONAL
        }
    }

    private fun isNearlyLinear(
        point0: GVector2,
        point1: GVector2,
        point2: GVector2,
        point3: GVector2
    ): Boolean {
        val tolerance =
            0.1f
        val list: List<GVector2> = listOf(point0, point1, point2, point3)

        // Starts from the pair 0–1 and keeps the farthest of the six pairs; the test is strict, so
        // ties keep the earlier pair.
        var first = list[0]
        var second = list[1]
        var maxDistSq = (first.x - second.x) * (first.x - second.x) +
                (first.y - second.y) * (first.y - second.y)
        for (i in 0..2) {
            for (j in i + 1..3) {
                val a = list[i]
                val b = list[j]
                val distSq = (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)
                if (distSq > maxDistSq) {
                    maxDistSq = distSq
                    first = list[i]
                    second = list[j]
                }
            }
        }
        val line = second.minus(first)
        val dist = sqrt(maxDistSq.toDouble()).toFloat()
        // Points all within epsilon of each other leave no line to measure against, so they count
        // as linear.
        if (dist < MathUtil.getEpsilon()) {
            return true
        }
        // Each point's deviation is the cross product of the line with its offset from first,
        // divided by the line length. For example, with first (0,0), second (10,0) and a point
        // (5,0.05), 10·0.05/10 = 0.05 is under 0.1, so the set is linear.
        var maxDeviation = 0f
        for (p in list) {
            val offset = p.minus(first)
            val crossProduct = line.crossProduct(offset)
            val deviation = (if (crossProduct < 0f) -crossProduct else crossProduct) / dist
            if (deviation > maxDeviation) {
                maxDeviation = deviation
            }
        }
        return if (maxDeviation < tolerance) true else false
    }

    /**
     * 当四个角点几乎共线时，把它们向两侧错开。
     */
    fun adjustControlPoints(
        point0: GVector2,
        point1: GVector2,
        point2: GVector2,
        point3: GVector2,
        point4: GVector2? = null,
        point5: GVector2? = null,
        point6: GVector2? = null,
        point7: GVector2? = null,
    ) {
        if (isNearlyLinear(point0, point1, point2, point3)) {
            // Only the diagonal point0–point2 decides the axis; IDENTICAL and DIAGONAL fall to the
            // same y spread as HORIZONTAL.
            val alignment = classifyDirection(point0, point2)
            when (alignment) {
                // Opens a 0.2 gap in y: a row at y = 5 ends with point0 and point3 at 4.9 and
                // point1 and point2 at 5.1.
                Alignment.HORIZONTAL -> {
                    point0.y = point0.y - 0.1f
                    point4?.let { it.y = it.y - 0.1f }
                    point3.y = point3.y - 0.1f
                    point1.y = point1.y + 0.1f
                    point5?.let { it.y = it.y + 0.1f }
                    point2.y = point2.y + 0.1f
                }

                // Same spread along x, splitting point0 and point1 from point3 and point2.
                Alignment.VERTICAL -> {
                    point0.x = point0.x - 0.1f
                    point6?.let { it.x = it.x - 0.1f }
                    point1.x = point1.x - 0.1f
                    point3.x = point3.x + 0.1f
                    point7?.let { it.x = it.x + 0.1f }
                    point2.x = point2.x + 0.1f
                }

                else -> {
                    point0.y = point0.y - 0.1f
                    point4?.let { it.y = it.y - 0.1f }
                    point3.y = point3.y - 0.1f
                    point1.y = point1.y + 0.1f
                    point5?.let { it.y = it.y + 0.1f }
                    point2.y = point2.y + 0.1f
                }
            }
        }
    }
}
