/*
 * Widget callback that sets a check menu item's selection from the parameter control target
 * tracking setting; the widget argument is ignored.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.CWidget
import com.telvifen.ui.menu.CCheckMenuItem

internal class TrackingMenuItemRefresher(private val menuItem: CCheckMenuItem) : (CWidget) -> Unit {
    override operator fun invoke(widget: CWidget) {
        menuItem.setSelected(AppSetting.animation.isShowParamCtrlTargetTracking)
    }
}
