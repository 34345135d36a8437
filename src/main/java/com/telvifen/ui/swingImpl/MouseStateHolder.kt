/*
 * Global pointer state shared by menu hover tracking; computeSlope gives the reference slope, e.g.
 * origin (0,0), target (100,20) and offset 5 give 0.25.
 */
package com.telvifen.ui.swingImpl

import java.awt.Point

object MouseStateHolder {
    val instance get() = this
    var originPoint: Point = Point()
    var hoverPoint: Point? = null
    var targetPoint: Point = Point()
    var offset = 0
    var pendingPoint: Point? = null


    fun computeSlope() =
        ((targetPoint.y + offset) - originPoint.y).toFloat() / (targetPoint.x - originPoint.x)
}
