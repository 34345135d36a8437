/*
 * Mirrors the modeling view's grid visibility onto a check item, the config entry, the modeling
 * toolbar and the canvas. The grid state is read from the view rather than set from the item, so
 * the item ends up showing the view's value.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.toolbar.ModelingToolbar
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.util.UUConfig

class GridVisibilitySync(
    private val ctrl: CEMainFrameCtrl,
    private val item: CCheckMenuItem
) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        val vc: CEViewContext? = ctrl.getCompletePack().getCurrentViewContext()
        // Any other view context, or none, leaves the item, config, toolbar and canvas untouched.
        if (vc is CEViewContext_ModelingView) {
            item.setSelected(vc.isGridVisible())
            UUConfig.set("view_context_setting_grid_visible", vc.isGridVisible())
            val toolbar = vc.getViewContextMenu()
            // Only a modeling toolbar is refreshed; any other menu type is skipped.
            if (toolbar is ModelingToolbar) {
                toolbar.refresh()
            }
            ctrl.getCompletePack().getUpdateManager().repaintCanvas()
        }
    }
}
