/*
 * A comparator that orders parameters by their guid's position in the group's childGuids. Items
 * that are not in the list get index -1 and sort first.
 */
package com.telvifen.cubism.view.palette.parameter.editor

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup

class GroupChildOrder<T>(
    private val group: CParameterGroup
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val val0 = group.childGuids.indexOfFirst { it == (o1 as CParameterSource).guid }
        val val1 = group.childGuids.indexOfFirst { it == (o2 as CParameterSource).guid }

        return compareValues(val0, val1)
    }
}
