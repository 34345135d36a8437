/*
 * Orders MPoint2 values by ascending y; any other argument fails the cast.
 */
package com.telvifen.cubism.view.context.actionManager

import com.telvifen.graphics3d.editableMesh.MPoint2

class PointYComparator<T> : Comparator<Any?> {

    override fun compare(p1: Any?, p2: Any?): Int {
        return compareValues((p1 as  MPoint2).y,(p2 as  MPoint2).y)
    }
}
