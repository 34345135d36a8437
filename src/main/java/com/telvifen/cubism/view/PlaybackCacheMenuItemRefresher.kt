/*
 * Widget callback that sets a check menu item's selection from the playback cache animation
 * setting, ignoring the widget argument.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.CWidget
import com.telvifen.ui.menu.CCheckMenuItem

internal class PlaybackCacheMenuItemRefresher(private val menuItem: CCheckMenuItem) : (CWidget) -> Unit {
    override operator fun invoke(widget: CWidget) {
        menuItem.setSelected(AppSetting.animation.enablePlaybackCache)
    }
}
