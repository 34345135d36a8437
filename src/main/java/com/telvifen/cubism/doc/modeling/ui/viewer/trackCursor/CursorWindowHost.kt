/*
 * Abstracts a holder of an AWT window that can detach from its host.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor

import java.awt.Window

interface CursorWindowHost {
    /**
     * 対象となるウィンドウ
     */
    val window: Window

    /**
     * ホストからの切り離し。
     */
    fun detach()
}
