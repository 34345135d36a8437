/*
 * Copies a check item's state into the developer flag for highlighting outside the parent
 * deformer, stores it in config under the key, and repaints the canvas.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.util.UUConfig

class HighlightOutsideSetting(
    private val item: CCheckMenuItem,
    private val key: String,
    private val ctrl: CEMainFrameCtrl
) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        AppSetting.developer.highLightOutsideOfParentDeformer = item.isSelected()
        UUConfig.set(key, item.isSelected())
        ctrl.appCtrl.getCompletePack().repaintCanvas()
    }
}
