/*
 * Orders MPoint2 values by ascending y; points with equal y compare as 0.
 */
package com.telvifen.graphics3d.editableMesh

class PointYComparator : java.util.Comparator<MPoint2> {

    override fun compare(o1: MPoint2, o2: MPoint2): Int = o1.y.compareTo(o2.y)
}
