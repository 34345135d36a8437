/*
 * Interpolates between control points along curved arcs shaped by per-point angle weights. getPtAt
 * builds two three-point arcs that both run from point index to point index+1, a forward one that
 * also uses index+2 and a backward one that also uses index-1. It blends them by t and 1 - t, so
 * the result leans on the backward arc near the segment start and on the forward arc near its end.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CollectionUtil
import com.telvifen.util.MathUtil
import kotlin.math.pow
import kotlin.math.sin

@NotSerializableClass
class EllipseInterpolator : CurveInterpolator() {
    private val points = ArrayList<GVector2>()
    private val weights = ArrayList<Float>()

    override fun setPoints(
        points: List<GVector2>,
        isOpen: Boolean,
        corners: List<Boolean>?,
        weights: List<Float>
    ) {
        // Points and weights must stay index-aligned, because weights[i] is the angle for
        // points[i]; isOpen and corners are ignored.
        assert(points.size == weights.size)
        CollectionUtil.addAll(this.points, points)
        CollectionUtil.addAll(this.weights, weights)
    }

    override fun getPtAt(index: Int, t: Float, outputPt: GVector2): GVector2? {
        var queryIndex = index
        var factor = t
        var pt1X = 0f
        var pt1Y = 0f
        var param1 = 0f
        var pt2X = 0f
        var pt2Y = 0f
        var param2 = 0f
        val angleFactor = MathUtil.TO_RAD

        // 前半の補間座標を求める
        if (queryIndex in 0..<weights.size - 2) {
            // The forward arc reads index+2, so it runs only for 0 <= index < size - 2; otherwise
            // it contributes a zero point with a zero share.
            val val0 = weights[queryIndex]
            val val1 = weights[queryIndex + 1]
            val val2 = weights[queryIndex + 2]
            // valt is the angle reached at t, moving linearly from weights[index] to
            // weights[index+1].
            val valt = val0 + (val1 - val0) * factor

            val s1 = sin((val0 - val1) * angleFactor)
            val s2 = sin((val1 - val2) * angleFactor)
            val s3 = sin((val2 - val0) * angleFactor)
            val s = s1 + s2 + s3
            // At t = 0, valt = val0 gives a = s/s = 1 and c = 0, which yields points[index]. At t
            // = 1, valt = val1 gives a = c = 0 and b = 1, which yields points[index+1].
            val a = (sin((val1 - val2) * angleFactor) + sin((valt - val1) * angleFactor) + sin((val2 - valt) * angleFactor)) / s
            val c = (sin((val0 - val1) * angleFactor) + sin((valt - val0) * angleFactor) + sin((val1 - valt) * angleFactor)) / s
            val b = 1f - a - c
            pt2X = (a * points[queryIndex + 0].x + b * points[queryIndex + 1].x + c * points[queryIndex + 2].x).toFloat()
            pt2Y = (a * points[queryIndex + 0].y + b * points[queryIndex + 1].y + c * points[queryIndex + 2].y).toFloat()
            param2 = factor
        } else {
            pt2X = 0f
            pt2Y = 0f
            param2 = 0f
        }

        // 後半の補間座標を求める
        if (queryIndex > 0 && queryIndex < weights.size - 1) {
            // The backward arc reads index-1 and index+1, so it runs only for 0 < index < size -
            // 1.
            val valp = weights[queryIndex - 1]
            val val0 = weights[queryIndex]
            val val1 = weights[queryIndex + 1]
            val valt = val0 + (val1 - val0) * factor

            val s0 = sin((valp - val0) * angleFactor)
            val s1 = sin((val0 - val1) * angleFactor) + s0
            val s2 = sin((val1 - valp) * angleFactor) + s1
            // The endpoints match the forward arc: at t = 0, a = c = 0 gives points[index], and at
            // t = 1, c = s2/s2 = 1 gives points[index+1].
            val a = (sin((val0 - val1) * angleFactor) + sin((valt - val0) * angleFactor) + sin((val1 - valt) * angleFactor)) / s2
            val c = (sin((valp - val0) * angleFactor) + sin((valt - valp) * angleFactor) + sin((val0 - valt) * angleFactor)) / s2
            val b = 1f - a - c
            pt1X = (a * points[queryIndex - 1].x + b * points[queryIndex].x + c * points[queryIndex + 1].x).toFloat()
            pt1Y = (a * points[queryIndex - 1].y + b * points[queryIndex].y + c * points[queryIndex + 1].y).toFloat()
            param1 = 1f - factor
        } else {
            pt1X = 0f
            pt1Y = 0f
            param1 = 0f
        }

        // 前半と後半の補間座標を重みづけ
        val ansX: Float
        val ansY: Float

        // A zero share means that arc was skipped or t sits at an endpoint, so the other arc's
        // point is used unblended. param2 is tested first, so at t = 0 the backward arc's point is
        // taken.
        if (param2 == 0f) { // 後半座標のみ
            ansX = pt1X
            ansY = pt1Y
        } else if (param1 == 0f) { // 前半座標のみ
            ansX = pt2X
            ansY = pt2Y
        } else { // 重みづけ
            val exponent = 1.0 // TODO とりあえず1で
            if (exponent == 1.0) {
                // The shares t and 1 - t already sum to 1; for example, t = 0.25 gives 0.25 of the
                // forward point plus 0.75 of the backward point.
                ansY = param2 * pt2Y + param1 * pt1Y
                ansX = param2 * pt2X + param1 * pt1X
            } else {
                val pow2 = param2.toDouble().pow(exponent)
                val ratio = (pow2 / (pow2 + param1.toDouble().pow(exponent))).toFloat()
                ansY = ratio * pt2Y + (1f - ratio) * pt1Y
                ansX = ratio * pt2X + (1f - ratio) * pt1X
            }
        }

        outputPt.x = ansX
        outputPt.y = ansY

        return outputPt
    }
}
