/*
 * Sorts shape copy data by each item's position in the map's value iteration order, and places
 * items that are not found after every found item.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.doc.selection.clipboard.CClipboardData_BlendShape

//-----------------------------------------------------------------------------------------------
// valuesに並び変え
//-----------------------------------------------------------------------------------------------
class ValueOrderComparator<T>(private val map: Map<*, *>) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        // indexOf returns the first match, so duplicate values share the rank of the first one. An
        // absent item becomes Int.MAX_VALUE, and all absent items tie.
        val o1Value = map.values.indexOf(o1 as CClipboardData_BlendShape.AShapeCopyData?)
            .let { if (it == -1) Int.MAX_VALUE else it }
        val o2Value = map.values.indexOf(o2 as CClipboardData_BlendShape.AShapeCopyData?)
            .let { if (it == -1) Int.MAX_VALUE else it }
        return compareValues(o1Value, o2Value)
    }
}
