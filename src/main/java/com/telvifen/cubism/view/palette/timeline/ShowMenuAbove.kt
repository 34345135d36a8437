/*
 * On any drag gesture, opens the menu above the button: four items give a y offset of -(4 * 23 +
 * 6) = -98 pixels.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.menu.ContextMenu

    internal class ShowMenuAbove(private val menu: ContextMenu, private val button: CIconButton) : (DragGesture) -> Unit {
        override fun invoke(dg: DragGesture) {
            menu.show(button, 0, -(menu.menuItems.size * 23 + 6))
        }
    }
