/*
 * Copies a check item's selected state into the art mesh point setting, then repaints the canvas
 * so the change shows.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem

class ArtMeshPointSetting(
    private val item: CCheckMenuItem,
    private val ctrl: CEMainFrameCtrl
) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        AppSetting.ArtMesh.showArtMeshPoint = item.isSelected()
        // The repaint comes after the flag is written so the canvas draws with the new value.
        ctrl.appCtrl.getCompletePack().repaintCanvas()
    }
}
