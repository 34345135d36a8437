/*
 * Ties popup menu visibility to the parameter display on completePack's update manager. Opening
 * the popup calls extractParameterPanel, while both hiding and cancelling call showAllParameter.
 */
package com.telvifen.cubism.view.context

import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

class PopupVisibilityListener(
    private val menu: ModelingContextMenu
) : PopupMenuListener {
    override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent?) {
        menu.completePack.updateManager.showAllParameter()
    }

    override fun popupMenuCanceled(e: PopupMenuEvent?) {
        menu.completePack.updateManager.showAllParameter()
    }

    override fun popupMenuWillBecomeVisible(e: PopupMenuEvent?) {
        menu.completePack.updateManager.extractParameterPanel()
    }
}
