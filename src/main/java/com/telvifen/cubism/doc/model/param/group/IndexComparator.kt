/*
 * Orders parameter groups by where their guid sits in a given list; a guid absent from it ranks as
 * -1 and sorts before every listed one.
 */
package com.telvifen.cubism.doc.model.param.group

import com.telvifen.type.CArrayList
import com.telvifen.type.Guid

class IndexComparator(private val order: CArrayList<Guid>) : Comparator<CParameterGroup> {
    override fun compare(o1: CParameterGroup, o2: CParameterGroup): Int {
        // indexOf is a linear search, so each comparison costs time in proportion to the list
        // length.
        val index0 = order.indexOf(o1.guid)
        val index1 = order.indexOf(o2.guid)

        return index0.compareTo(index1)
    }
}
