/*
 * Sizes a dialog to fit its contents and centres it on the main frame.
 */
package com.telvifen.util

import com.telvifen.ui.window.CWindow

/**
 * ウィンドウの配置
 */
object WindowUtils {
    /** [dialog] を詰めた大きさにして、アプリのメインウィンドウの中央に置く (表示はしない) */
    fun showDialogInCenterOfAppFrame(dialog: CWindow) {
        val window = dialog.jWindow ?: return
        window.pack()
        // With no main frame this is null, and AWT centres the dialog on the screen.
        window.setLocationRelativeTo(GuiUtils.getMainCFrame()?.jWindow)
    }
}
