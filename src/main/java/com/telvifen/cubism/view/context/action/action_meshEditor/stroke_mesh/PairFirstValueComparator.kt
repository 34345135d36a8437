/*
 * Orders float pairs ascending by first value through compareValues; StrokeWeightSampler uses it
 * to sort weight pairs by rate.
 */
package com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh

class PairFirstValueComparator : Comparator<Pair<Float, Float>> {
    override fun compare(o1: Pair<Float, Float>, o2: Pair<Float, Float>): Int {
        val v0 = o1.first
        val v1 = o2.first
        return compareValues(v0, v1)
    }
}
