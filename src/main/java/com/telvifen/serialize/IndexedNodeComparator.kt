/*
 * Orders XmlWriter.IndexedNode values by ascending index, using compareValues for the natural
 * ordering.
 */
package com.telvifen.serialize

import kotlin.comparisons.compareValues

class IndexedNodeComparator : Comparator<XmlWriter.IndexedNode> {
    override fun compare(o1: XmlWriter.IndexedNode, o2: XmlWriter.IndexedNode): kotlin.Int {
        return compareValues(o1.index, o2.index)
    }
}
