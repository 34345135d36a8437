/*
 * Orders part sources by where their guid appears in guidOrder. Guids absent from the list get
 * index -1 and come first.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.type.CArrayList

class PartSourceGuidComparator<T>(private val guidOrder: CArrayList<*>) : Comparator<CPartSource> {

    override fun compare(left: CPartSource, right: CPartSource): Int {
        return compareValues(guidOrder.indexOf(left.guid), guidOrder.indexOf(right.guid))
    }

}
