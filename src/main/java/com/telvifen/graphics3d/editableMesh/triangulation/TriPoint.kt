/*
 * Pairs a 2D position with the index of its source point, where negative indices mark
 * super-triangle corners.
 */
package com.telvifen.graphics3d.editableMesh.triangulation

import com.telvifen.graphics3d.type.GVector2

class TriPoint(x_: Float, y_: Float, val index: Int) : GVector2(x_, y_) {

    constructor(point: GVector2, index_: Int) : this(point.x, point.y, index_)

    override fun hashCode(): Int = index * 31 + x.hashCode() * 31 + y.hashCode()

    /**
     * Equality compares only x and y and ignores index.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TriPoint) return false
        return x == other.x && y == other.y
    }

    override fun toString(): String = "[#%-2d  %9f , %9f]".format(index, x, y)

    fun strForTest(): String = "TriPoint( %10ff , %10ff , %2d )".format(x, y, index)
}
