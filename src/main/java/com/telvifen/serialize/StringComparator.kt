/*
 * Orders strings by natural String.compareTo order, comparing UTF-16 chars lexicographically.
 */
package com.telvifen.serialize

import kotlin.comparisons.compareValues

class StringComparator : Comparator<kotlin.String> {
    override fun compare(o1: kotlin.String, o2: kotlin.String): kotlin.Int {
        return compareValues(o1, o2)
    }
}
