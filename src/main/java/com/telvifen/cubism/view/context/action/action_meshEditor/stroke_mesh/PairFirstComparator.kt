/*
 * Orders float pairs ascending by their first value and ignores the second value.
 */
package com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh

class PairFirstComparator : Comparator<Pair<Float, Float>> {
    override fun compare(o1: Pair<Float, Float>, o2: Pair<Float, Float>): Int {
        return o1.first.compareTo(o2.first)
    }
}
