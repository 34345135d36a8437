/*
 * Event handler that refreshes the part palette and the parameters, then repaints the canvas.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import jp.lanlanex.ui.event.UiEvent

class RefreshCompletePackAction(private val appCtrl: CEAppCtrl) : (UiEvent?) -> Unit {

    /**
     * The event is ignored and may be null. The repaint comes last, after both refreshes.
     */
    fun refreshCompletePack(uiEvent : UiEvent?) {
        appCtrl.completePack.updatePartPalette()
        appCtrl.completePack.updateParameter()
        appCtrl.completePack.repaintCanvas()
    }

    override fun invoke(uiEvent : UiEvent?) : Unit = refreshCompletePack(uiEvent)
}
