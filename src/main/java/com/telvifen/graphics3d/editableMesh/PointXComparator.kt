/*
 * Orders MPoint2 values by ascending x; any other argument type throws ClassCastException.
 */
package com.telvifen.graphics3d.editableMesh

/**
 * MPoint2をx座標で比較する
 *
 */

class PointXComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as MPoint2).x, (b as MPoint2).x)
    }
}
