/*
 * Rebuilds the model instances, refreshes the selection through the update manager, repaints, and
 * asks the shared EditorHost to refresh its model. The event argument is ignored, so null is
 * accepted.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import jp.lanlanex.ui.event.UiEvent

internal class RefreshModelAfterRotate3d(
    private val source: CModelSource,
    private val ctrl: CEAppCtrl,
    private val modelingActions: ModelingActions,
) : (UiEvent?) -> Unit {
    override fun invoke(uiEvent: UiEvent?) {
        source.updateModelInstances()
        ctrl.completePack.updateManager.updateSelectionBySelectorSelected(
            modelingActions,
            true,
            true,
            false
        )
        ctrl.completePack.repaintCanvas()
        EditorHost.instance.refreshModel()
    }
}
