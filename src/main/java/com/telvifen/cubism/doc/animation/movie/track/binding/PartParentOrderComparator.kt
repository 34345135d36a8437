/*
 * Sorts Cubism part views by parent part index in ascending order, so parts with lower parent
 * indices come first.
 */
package com.telvifen.cubism.doc.animation.movie.track.binding

import com.telvifen.sdk.cubism.core.CubismPartView

import kotlin.comparisons.compareValues

class PartParentOrderComparator<T> : Comparator<CubismPartView> {
    override fun compare(o1: CubismPartView, o2: CubismPartView): Int {
        return compareValues(o1.parentPartIndex, o2.parentPartIndex)
    }
}
