/*
 * Window event handler that empties the diff selection of drawables in this model SDK and in the
 * other viewer's model SDK. Both sides are cleared together on each event.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.a.DifferenceViewer
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWData_ModelSDK
import com.telvifen.ui.window.WindowEvent2

class DifferenceViewerClearSelection(
    private val sdk: OWData_ModelSDK,
    private val other: DifferenceViewer
) : (WindowEvent2) -> Unit {
    override fun invoke(p1: WindowEvent2) {
        sdk.diffSelectedDrawables.clear()
        other.modelSdk.diffSelectedDrawables.clear()
    }
}
