/*
 * On each parameter callback, sets the first model parameter with that id to the motion state's
 * value, not to the callback's value argument.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.doc.model.id.CParameterId

internal class SyncParameterValueHandler(private val viewerMain: ViewerUI_Main) :
    (CParameterId, Float, Boolean) -> Unit {
    override fun invoke(id: CParameterId, value: Float, changing: Boolean) {
        // If no parameter has the id, or the state holds no value for it, nothing happens.
        viewerMain.viewerData.renderer.model.parameters.firstOrNull { it.id == id }?.let { param ->
            viewerMain.viewerData.motionState.valueFor(id)?.let { state ->
                param.setValue(state)
            }
        }
    }
}
