/*
 * Callback that sets the check of the hide bookmark label menu item from the animation bookmark
 * setting.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.CWidget

internal class BookmarkLabelMenuItemRefresher(private val pViewCtrl: CEMainFrameCtrl.CEMainFrameViewCtrl) : (CWidget) -> Unit {
    /**
     * The widget it is given is not used.
     */
    override operator fun invoke(widget: CWidget) {
        pViewCtrl.getHideBookmarkLabelMenuItem().setSelected(AppSetting.animation.parameterBookmarkSetting.hideParameterBookmarkLabel)
    }
}
