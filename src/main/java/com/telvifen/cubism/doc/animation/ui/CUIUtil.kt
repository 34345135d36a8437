package com.telvifen.cubism.doc.animation.ui

import com.telvifen.cubism.setting.AppSetting

/**
 * Helpers of the animation panels.
 */
object CUIUtil {
    /** Redraws the palettes and the canvas after parameter controllers changed. */
    fun refreshPanels() {
        // Order: selection listeners first, then the scene, inspector and canvas, then the
        // project.
        AnimationUiNotifier.notifySelectionChanged()
        AnimationUi.refresh()
        AppSetting.appCtrl?.completePack?.updateProject()
    }
}
