/*
 * Action listener that ignores its event and opens the menu at the separation control's left
 * button, moved down by that button's height so the menu starts at the button's bottom edge.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.ui.control.CPopupMenuIconButtonSeparation
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.ContextMenu

    internal class ShowSeparationMenu(
        private val menu: ContextMenu,
        private val separation: CPopupMenuIconButtonSeparation
    ) : (ActionEventWrapper) -> Unit {
        override fun invoke(e: ActionEventWrapper) {
            menu.show(separation.getLeftButton(), 0, separation.getLeftButton().getHeight())
        }
    }
