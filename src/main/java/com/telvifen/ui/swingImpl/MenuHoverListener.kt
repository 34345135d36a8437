/*
 * On each mouse move over a menu component, decides whether sibling items should lose their
 * highlight, using pointer positions shared through MouseStateHolder. While the owner's submenu
 * popup is closed, a move to the left or off the allowed rightward path clears the highlight of
 * every Highlightable in the owner's parent. While the popup is open, it only records positions.
 */
package com.telvifen.ui.swingImpl

import com.telvifen.util.MathUtil
import com.telvifen.util.PointMath
import java.awt.Component
import java.awt.MouseInfo
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

class MenuHoverListener(
    private val owner: Component
) : MouseMotionAdapter() {
    override fun mouseMoved(e: MouseEvent?) {
        // Screen coordinates are used rather than the event's, so positions stay comparable across
        // components.
        val currentPos = MouseInfo.getPointerInfo().location
        val sizedMenu = owner as? SizedMenu
        if (sizedMenu?.isPopupMenuVisible != true) {
            val hoverPos = MouseStateHolder.hoverPoint
            if (hoverPos != null) {
                val topLeftToBottomRight = PointMath.subtract(currentPos, hoverPos)
                // pointer moved to the left: clear the highlight of all sibling items
                if (topLeftToBottomRight.x < -2) {
                    MouseStateHolder.hoverPoint = currentPos
                    owner.parent.components.map { (it as? Highlightable)?.setHighlighted(false) }
                    return
                }

                val d2 = currentPos.distance(hoverPos)

                // slope of the pointer path, measured from the last resting point if there is one
                val pendingPos = MouseStateHolder.pendingPoint
                val slope: Float =
                    if (pendingPos != null) {
                        val dy = (currentPos.y - pendingPos.y).toFloat()
                        val dx = (currentPos.x - pendingPos.x).toFloat()
                        if (dy < MathUtil.EPSILON && dx < MathUtil.EPSILON) 0f else dy / dx
                    }
                    else topLeftToBottomRight.y.toFloat() / topLeftToBottomRight.x.toFloat()
                // clear the highlights unless the pointer keeps moving right within the allowed slope
                if (topLeftToBottomRight.x <= 0 || slope < -2f / 10f ||
                    MouseStateHolder.computeSlope() * 2.5F < slope) {
                    owner.parent.components.map { (it as? Highlightable)?.setHighlighted(false) }
                }
                // A move of at most one pixel counts as a resting point and becomes the base for
                // the next slope.
                if (d2 <= 1.0) MouseStateHolder.pendingPoint = currentPos
            }
            MouseStateHolder.hoverPoint = currentPos
            return
        }

        val hoverPos = MouseStateHolder.hoverPoint
        val d2 = if (hoverPos != null) currentPos.distance(hoverPos) else 0.0

        if (d2 <= 1.0) MouseStateHolder.pendingPoint = currentPos
        MouseStateHolder.hoverPoint = currentPos
    }
}
