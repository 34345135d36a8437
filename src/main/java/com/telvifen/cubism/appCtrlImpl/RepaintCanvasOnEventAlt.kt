/*
 * Repaints the controller's canvas whenever invoked; the UI event argument, which may be null, is
 * not read.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import jp.lanlanex.ui.event.UiEvent

internal class RepaintCanvasOnEventAlt(
    private val ctrl: CEAppCtrl,
) : (UiEvent?) -> Unit {
    override fun invoke(uiEvent: UiEvent?) {
        ctrl.completePack.repaintCanvas()
    }
}
