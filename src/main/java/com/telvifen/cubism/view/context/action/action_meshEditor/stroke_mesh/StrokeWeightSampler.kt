/*
 * Turns a list of (rate, weight) pairs into one weight per mesh point. sampleWeights sorts the
 * pairs by rate and gives point i the rate i/n. interpolateWeight then blends linearly between the
 * pairs around that rate and clamps to the end weights outside them.
 */
package com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh

import com.telvifen.cubism.doc.model.drawable.artPath.Line.util.PathMath
import com.telvifen.graphics3d.type.GVector2

object StrokeWeightSampler {

    fun sampleWeights(meshPointPath: ArrayList<GVector2>, weightPairList: ArrayList<Pair<Float, Float>>): ArrayList<Float> {
        val unit = weightPairList
        if (unit.size > 1) {
            // The sort works in place on the caller's list; interpolateWeight and
            // checkOutsideRange rely on this ascending order.
            unit.sortWith(PairFirstValueComparator())
        }
        val pointNum = meshPointPath.size
        // Rates run 0, 1/n, … (n−1)/n, so 4 points get 0, 0.25, 0.5 and 0.75, and the last point
        // never reaches rate 1.
        val weightUnit = 1f/pointNum.toFloat()
        val sampledWeights = arrayListOf<Float>()
        var rate = 0f

        for (i in 0 until pointNum) {
            sampledWeights.add(interpolateWeight(rate, unit))
            rate += weightUnit
        }
        assert(meshPointPath.size ==  sampledWeights.size)
        return sampledWeights
    }

    fun interpolateWeight(rate: Float, unit: ArrayList<Pair<Float, Float>>): Float {
        // With no pairs, every point gets weight 1.
        if (unit.isEmpty()) return 1f
        val s = checkOutsideRange(rate, unit)
        if (s != null) {
            return if (s) {
                unit.last().second
            } else {
                unit.first().second
            }
        }
        val w1 = unit.last().second
        num@ for (i in unit.indices) {
            val r1 = unit[i].first
            val w2 = unit[i].second
            if (i == unit.size - 1) {
                continue@num
            }
            val r2 = unit[i + 1].first
            val w3 = unit[i+ 1].second
            // Because the test is half-open, two pairs with equal rates never match, so
            // lerpSegment is never asked to divide by zero. A rate equal to the last pair's rate
            // falls through to w1.
            if (rate >= r1 && rate < r2) {
                return lerpSegment(rate, r1, r2, w2, w3)
            }
        }
        //どの区間にも入らなかった場合は最後のウェイトを返す
        return w1
    }

    private fun lerpSegment(rate: Float, fromR: Float, nextR: Float, fromW: Float, nextW: Float): Float {
        return PathMath.lerp(
            fromW,
            nextW,
            (rate - fromR) / (nextR - fromR)
        )
    }

    private fun checkOutsideRange(rate: Float, unit: ArrayList<Pair<Float, Float>>): Boolean? {
        val minR = unit.first().first
        val maxR = unit.last().first
        if (rate < minR) {
            return false
        }
        if (rate > maxR) {
            return true
        }
        return null
    }
}
