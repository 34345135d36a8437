/*
 * Orders map entries by the declaration order of their LabelColorMergeType key, so entries sort in
 * enum order.
 */
package com.telvifen.cubism.doc.modeling.ui.template.merge

import java.util.Comparator

/**
 * EntrySetを列挙順でソートするためのComparator
 */
class EntryOrdinalComparator<T> : Comparator<Map.Entry<LabelColorMergeType, T>> {
    override fun compare(o: Map.Entry<LabelColorMergeType, T>, o2: Map.Entry<LabelColorMergeType, T>): Int
            = compareValues(o.key.ordinal, o2.key.ordinal)
}
