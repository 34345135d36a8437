/*
 * Orders KeyformOnGrid arguments by ascending grid address index; other argument types fail the
 * cast.
 */
package com.telvifen.cubism.doc.model.interpolator

// +1なら左がもっと後ろ
class KeyformRankComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int {
        a as KeyformOnGrid
        b as KeyformOnGrid
        return compareValues(a.gridAddress.index, b.gridAddress.index)
    }
}
