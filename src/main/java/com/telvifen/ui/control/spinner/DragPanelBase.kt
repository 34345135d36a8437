/*
 * Keeps a dragged pointer within a few pixels of an anchor x position, using one ScaledRobot
 * shared by the class. When clampDrag moves the pointer it sets the protected isDragging flag.
 * DragValueField reads that flag and clears it to drop the drag event that follows the move.
 */
package com.telvifen.ui.control.spinner

import com.telvifen.ui.ScaledRobot
import com.telvifen.util.ResourceUtils
import java.awt.AWTException
import java.awt.Point
import javax.swing.JPanel

abstract class DragPanelBase : JPanel() {
    private var dragging = false
    protected var isDragging: Boolean
        get() = dragging
        set(value) { dragging = value }

    companion object {
        private val hintEnabled = true
        private var hintShown = false
        private var hintPopup: ScaledRobot? = null

        init {
            try {
                // If construction throws AWTException, hintPopup stays null and clampDrag returns
                // minX unchanged from then on.
                hintPopup = ScaledRobot()
            } catch (e: AWTException) {
                e.printStackTrace()
            }
        }

        fun isHintEnabled(): Boolean {
            return hintEnabled
        }

        @Suppress("unused")
        fun isHintShown(): Boolean {
            return hintShown
        }
    }

    // Moves the pointer back near the anchor once it strays more than the gap away
    protected fun clampDrag(mousePos: Point, minX: Int, minY: Int, oldPosX: Int): Int {
        var fixedX = minX
        if (hintPopup == null) {
            return fixedX
        }
        if (ResourceUtils.instance.isMacFlagI && !ResourceUtils.instance.isAccessibilityEnabled()) {
            return fixedX
        }
        val magicBoundIncludeGap = 5
        val popupYOffset = 10
        // Outside oldPosX ± 5 the pointer is sent back to that edge; e.g. oldPosX 100 with minX 90
        // returns 95, while minX 103 is returned untouched.
        if (minX < oldPosX - magicBoundIncludeGap) {
            hintPopup!!.moveMouse(mousePos.x + oldPosX - magicBoundIncludeGap, mousePos.y + popupYOffset)
            // The mousePos.x terms cancel, leaving oldPosX minus the gap.
            fixedX = mousePos.x + oldPosX - magicBoundIncludeGap - mousePos.x
            isDragging = true
        } else if (minX > oldPosX + magicBoundIncludeGap) {
            hintPopup!!.moveMouse(mousePos.x + oldPosX + magicBoundIncludeGap, mousePos.y + popupYOffset)
            fixedX = mousePos.x + oldPosX + magicBoundIncludeGap - mousePos.x
            isDragging = true
        }
        return fixedX
    }
}
