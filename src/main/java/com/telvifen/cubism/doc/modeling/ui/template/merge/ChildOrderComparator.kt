/*
 * Orders pairs by where the id string of their first element, a CParameterId, first appears as a
 * parameterId in the given list.
 */
package com.telvifen.cubism.doc.modeling.ui.template.merge

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.motionSync.data.SyncCubismParam

class ChildOrderComparator<T>(private val parentChildren : List<SyncCubismParam>) : Comparator<Any>{
    override fun compare(o1: Any, o2: Any): Int {
        val cParameterId1 = (o1 as Pair<*, *>).first as CParameterId
        val index1 = parentChildren.indexOfFirst { it.parameterId == cParameterId1.idString }
        val cParameterId2 = (o2 as Pair<*, *>).first as CParameterId
        val index2 = parentChildren.indexOfFirst { it.parameterId == cParameterId2.idString }
        // An id missing from the list gets -1, so it sorts before every listed id, and a non-Pair
        // argument fails its cast.
        return compareValues(index1, index2)
    }
}
