/*
 * Widget callback that sets a check menu item's selection from the animation setting for showing
 * parameter control markers; the widget argument is ignored.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.CWidget
import com.telvifen.ui.menu.CCheckMenuItem

internal class MarkerMenuItemRefresher(private val menuItem4viewMarker: CCheckMenuItem) : (CWidget) -> Unit {
    override operator fun invoke(widget: CWidget) {
        menuItem4viewMarker.setSelected(AppSetting.animation.isShowParamCtrlMarker)
    }
}
