package com.telvifen.cubism.view

import com.telvifen.cubism.CECubismEditorApp
import com.telvifen.cubism.CEAppCtrl

/**
 * 描画ループの1コマ.
 *
 * Each tick of the render loop ([CEMainFrameCtrl.autoUpdateTimer], while the canvas animates)
 * renders through the handler of the running application: the views are drawn again with their
 * current state.
 */
class RenderHandler private constructor(private val appCtrl: CEAppCtrl) {

    fun render() {
        appCtrl.completePack.repaintCanvas()
    }

    companion object {
        /**
         * Only one handler is cached at a time; it is replaced when the running app controller
         * changes.
         */
        private var handler: RenderHandler? = null

        /** The handler of the running application; null until the application is started. */
        @JvmStatic
        fun getInstance(): RenderHandler? {
            // Returns null before the application starts, so callers must check for it.
            val appCtrl = CECubismEditorApp.getAppCtrl() ?: return null
            val current = handler
            // This is an identity check: a different app controller gets a new handler, and the
            // old one is dropped.
            if (current != null && current.appCtrl === appCtrl) return current
            return RenderHandler(appCtrl).also { handler = it }
        }
    }
}
