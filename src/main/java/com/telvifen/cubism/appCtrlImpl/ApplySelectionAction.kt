/*
 * Event handler that puts a fixed list of selections into the inspector. It then has the update
 * manager sync the selector, repaints the canvas and updates the parameters.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import jp.lanlanex.ui.event.UiEvent

class ApplySelectionAction(private val appCtrl: CEAppCtrl, private val selections: List<ACParameterControllableSelection>, private val modelingActions: ModelingActions) : (UiEvent?) -> Unit {

    /**
     * The selections are set first, so the update steps after them see the new list. The event
     * argument is not used and may be null.
     */
    fun applySelection(uiEvent : UiEvent?) {
        appCtrl.completePack.selectionForInspector.setSelections(selections)
        appCtrl.completePack.updateManager.updateSelectionBySelectorSelected(modelingActions)
        appCtrl.completePack.repaintCanvas()
        appCtrl.completePack.updateManager.updateParameter()
    }

    override fun invoke(uiEvent : UiEvent?) = applySelection(uiEvent)
}
