/*
 * Orders pairs ascending by their first Float; pairs with equal first values compare as equal.
 */
package com.telvifen.cubism.doc.model.interpolator

import kotlin.Pair

// +1なら左がもっと後ろ
class WeightComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int {
        a as Pair<Float,Float>
        b as Pair<Float,Float>
        return compareValues(a.first, b.first)
    }
}
