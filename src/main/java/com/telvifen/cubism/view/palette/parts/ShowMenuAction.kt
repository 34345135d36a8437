/*
 * Shows a context menu beside an icon button and picks the offset according to whether the menu
 * would run past the screen edge.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.type.CPoint
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.GuiUtils

class ShowMenuAction(private val button: CIconButton, private val menu: ContextMenu) : (ActionEventWrapper) -> Unit {
    override fun invoke(p1: ActionEventWrapper) {
        // A missing preferred size counts as a width of 0.
        val width = button.jButton.preferredSize?.width ?: 0
        val menuWidth = menu.popup.preferredSize?.width ?: 0
        val screenPoint = button.getLocationOnScreen()!!
        val offset = if (GuiUtils.isNearScreenEdge(
                screenPoint,
                GuiUtils.Insets2(0, menuWidth + width, 0, 0)
            )
        ) {
            // Near the edge, the menu shifts left and 30 down. For example, with a menu width of
            // 120 and a button width of 30, x = -120 + 30 = -90.
            CPoint(-menuWidth + width, 30)
        } else {
            // Otherwise the menu opens 30 to the right at the button's height.
            CPoint(30, 0)
        }
        menu.show(button, offset.x, offset.y)
    }
}
