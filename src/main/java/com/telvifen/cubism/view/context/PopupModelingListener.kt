/*
 * Keeps the modeling view's popup-showing flag in step with a popup menu, setting it true when the
 * popup opens and false when it closes.
 */
package com.telvifen.cubism.view.context

import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

class PopupModelingListener : PopupMenuListener {

    /**
     * Cancel leaves the flag alone; it is cleared when the popup becomes invisible.
     */
    override fun popupMenuCanceled(e: PopupMenuEvent?) {}

    override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent?) {
        CEViewContext_ModelingView.setPopupShowing(false)
    }

    override fun popupMenuWillBecomeVisible(e: PopupMenuEvent?) {
        CEViewContext_ModelingView.setPopupShowing(true)
    }
}
