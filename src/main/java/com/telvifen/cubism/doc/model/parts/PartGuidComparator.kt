/*
 * Orders parts by their guid's position in guidOrder. Guids missing from the list get -1 and sort
 * first.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.type.CArrayList

class PartGuidComparator<T>(private val guidOrder: CArrayList<*>) : Comparator<CPart> {

    override fun compare(left: CPart, right: CPart): Int {
        return compareValues(guidOrder.indexOf(left.guid), guidOrder.indexOf(right.guid))
    }
}
