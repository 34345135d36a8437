package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.settings.SettingsPanel
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.window.CWindow

/**
 * 設定ダイアログ: the settings of the application, shown over [owner].
 */
object SettingsDialog {
    fun show(owner: CWindow, pack: CECompletePack) {
        // A new panel is made on each call, bound to the application controller.
        SettingsPanel(CEAppCtrl.getInstance()).showConfigDialog()
    }
}
