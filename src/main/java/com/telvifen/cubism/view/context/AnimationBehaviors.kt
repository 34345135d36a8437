package com.telvifen.cubism.view.context

import com.telvifen.ui.dock.CPaletteId

/** The view's animation menu: brings up the scene palette, where scenes are added to the animation. */
object AnimationBehaviors {
    fun showAddPopup(view: CEViewContext) {
        // Only shows the Scene palette; the view is used just to reach the dock manager.
        view.completePack.mainFrameCtrl.dockManager.setPaletteVisible(CPaletteId("Scene"), true)
    }
}
