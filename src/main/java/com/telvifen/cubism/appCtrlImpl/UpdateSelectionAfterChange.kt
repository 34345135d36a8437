/*
 * On a UI event, installs the given selections into the inspector selection, refreshes the
 * selection through the update manager and updates the parameter panel.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import jp.lanlanex.ui.event.UiEvent

internal class UpdateSelectionAfterChange(
    private val ctrl: CEAppCtrl,
    private val selections: List<ACParameterControllableSelection>,
    private val modelingActions: ModelingActions,
) : (UiEvent?) -> Unit {
    override fun invoke(uiEvent: UiEvent?) {
        // Unlike RefreshModelAfterRotate3d, model instances are not rebuilt and the first flag
        // passed to the selection update is false.
        ctrl.completePack.selectionForInspector.setSelections(selections)
        ctrl.completePack.updateManager.updateSelectionBySelectorSelected(
            modelingActions,
            false,
            true,
            false
        )

        ctrl.completePack.updateManager.updateParameter()
    }
}
