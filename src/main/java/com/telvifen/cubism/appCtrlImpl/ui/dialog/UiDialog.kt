package com.telvifen.cubism.appCtrlImpl.ui.dialog

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.display.GuiSettingsPanel
import com.telvifen.ui.window.CWindow
import javax.swing.JOptionPane

/**
 * UIの設定: the display settings page (theme, language, scaling, rendering) on its own, over
 * [owner]. Its changes apply at once; Cancel puts back the values it was opened with.
 */
object UiDialog {
    fun show(ctrl: CEAppCtrl, owner: CWindow) {
        val page = GuiSettingsPanel(ctrl)
        page.buildPage()
        val result = JOptionPane.showConfirmDialog(owner.jWindow, page.getPanel().jComponent, page.pageTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        // Cancel and closing the window both revert, and only after a control was used.
        if (result != JOptionPane.OK_OPTION && page.isModified()) page.revertSettings()
    }
}
