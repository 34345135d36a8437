/*
 * Opens the cursor-tracking settings window, or focuses the window already stored in the viewer's
 * window map under a fixed key instead of building a second one.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.CursorTrackingWindowBuilder
import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.ModelTrackCursorDataSource
import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.ViewerCursorWindowHost
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.window.CWindow

internal class OpenCursorTrackingWindowAction(
    private val viewerMain: ViewerUI_Main
) : (ActionEventWrapper) -> Unit {

    companion object {
        /**
         * Key for this window in the viewer's window map; it is shared by the lookup and the store
         * below.
         */
        const val CURSOR_TRACKING_SETTING_WINDOW_KEY = "CURSOR_TRACKING_SETTING_WINDOW_KEY"
    }

    override fun invoke(event: ActionEventWrapper) {
        // 既存のウィンドウがあればそこにフォーカスを向ける
        (viewerMain.windows[CURSOR_TRACKING_SETTING_WINDOW_KEY] as CWindow?)?.let { existed ->
            existed.requestFocus()
            return
        }

        // The new window is built from a data source over the model source and a host around the
        // viewer, then stored so the next call finds it.
        val dataSource = ModelTrackCursorDataSource(viewerMain.viewerData.modelSource)
        val windowHost = ViewerCursorWindowHost(viewerMain)
        val window = CursorTrackingWindowBuilder(dataSource, windowHost).build()
        viewerMain.windows[CURSOR_TRACKING_SETTING_WINDOW_KEY] = window
    }
}
