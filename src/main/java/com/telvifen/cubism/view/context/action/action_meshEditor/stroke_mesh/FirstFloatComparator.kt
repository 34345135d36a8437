/*
 * Orders pairs by their Float first element alone and ignores the second element.
 */
package com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Pair<Float, T>に対するComparatorの実装
 */
class FirstFloatComparator<T> : Comparator<Pair<Float, T>> {

    override fun compare(p1: Pair<Float, T>, p2: Pair<Float, T>): Int {
        // compareValues falls back to Float.compareTo here, so NaN sorts after every number and
        // -0.0 sorts before 0.0.
        return compareValues(p1.first, p2.first)
    }
}
