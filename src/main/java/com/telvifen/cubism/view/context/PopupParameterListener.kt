/*
 * Tracks a popup's visibility in the modeling view's popup-showing flag and swaps the parameter
 * display around it: the parameter panel is extracted on open and every parameter is shown again
 * on close.
 */
package com.telvifen.cubism.view.context

import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

class PopupParameterListener(private val owner: ModelingContextMenu) : PopupMenuListener {

    override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent?) {
        CEViewContext_ModelingView.setPopupShowing(false)

        owner.completePack.updateManager.showAllParameter()
    }

    /**
     * Cancel only restores the parameters and leaves the popup-showing flag unchanged.
     */
    override fun popupMenuCanceled(e: PopupMenuEvent?) {
        owner.completePack.updateManager.showAllParameter()
    }

    /**
     * The flag is set before the panel is extracted.
     */
    override fun popupMenuWillBecomeVisible(e: PopupMenuEvent?) {
        CEViewContext_ModelingView.setPopupShowing(true)
        owner.completePack.updateManager.extractParameterPanel()
    }


}
