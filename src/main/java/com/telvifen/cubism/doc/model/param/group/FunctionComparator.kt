/*
 * Orders items by the value selector returns for each, compared with compareValues; selector runs
 * on both items at every comparison.
 */
package com.telvifen.cubism.doc.model.param.group

import kotlin.comparisons.compareValues

/**
 * [selector]が返す値で比較するComparator
 */
class FunctionComparator<T>(private val selector: (T) -> Comparable<*>) :
    Comparator<T> {

    override fun compare(l: T, r: T): Int {
        val lValue = selector(l)
        val rValue = selector(r)
        return compareValues(lValue, rValue)
    }
}
