/*
 * Orders MPoint2 values by ascending x; any other argument fails the cast.
 */
package com.telvifen.cubism.view.context.actionManager

import com.telvifen.graphics3d.editableMesh.MPoint2

/** Pointクラスをxで比較するComparator  */
class PointXComparator<T> : Comparator<Any?> {
    override fun compare(p1: Any?, p2: Any?): Int = compareValues((p1 as MPoint2).x, (p2 as MPoint2).x)
}
