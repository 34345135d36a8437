/*
 * Hosts the cursor-tracking settings on the viewer dialog's window, which is resolved once at
 * construction. Detaching removes the window key from the viewer's properties.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor

import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Main
import java.awt.Window

/**
 * ビューワでのカーソル追従設定ウィンドウホスト
 *
 * @param viewerMain viewerMainの参照
 */
class ViewerCursorWindowHost(
        private val viewerMain: ViewerUI_Main) : CursorWindowHost {
    /**
     * Resolved eagerly, so creating this host before the viewer dialog exists throws
     * IllegalStateException.
     */
    override val window: Window = buildWindow(viewerMain)

    override fun detach() {
        viewerMain.properties.remove("CURSOR_TRACKING_SETTING_WINDOW_KEY")
    }

    companion object {

        /**
         * ホストウィンドウを取得する。
         */
        private fun buildWindow(viewerMain: ViewerUI_Main): Window {
            // 取得
            val window = viewerMain.viewerDialog?.dialog?.jWindow
            // チェック
            return window ?: throw IllegalStateException("ViewerPhysicsUI must have been created.")
        }
    }
}
