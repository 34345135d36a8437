/*
 * Pushes a check item's state into the scene view's guide visibility, saves the value the view
 * then reports under the given key, and repaints the canvas.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.util.UUConfig

class GuideVisibilitySync(
    private val ctrl: CEMainFrameCtrl,
    private val item: CCheckMenuItem,
    private val key: String
) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        val vc: CEViewContext? = ctrl.getCompletePack().getCurrentViewContext()
        // Outside a scene view nothing happens, and the item is not reset to match any view.
        if (vc is CEViewContext_SceneView) {
            vc.setGuideVisible(item.isSelected())
            UUConfig.set(key, vc.isGuideVisible())
            ctrl.getCompletePack().getUpdateManager().repaintCanvas()
        }
    }
}
