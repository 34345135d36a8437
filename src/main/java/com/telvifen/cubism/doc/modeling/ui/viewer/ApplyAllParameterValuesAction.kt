/*
 * Copies each value the motion state holds onto the model parameter with the same id, and skips
 * parameters with no held value.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

internal class ApplyAllParameterValuesAction(private val viewerMain: ViewerUI_Main) : () -> Unit {
    override fun invoke() {
        viewerMain.viewerData.renderer.model.parameters.forEach { param ->
            viewerMain.viewerData.motionState.valueFor(param.id)?.let { state ->
                param.setValue(state)
            }
        }
    }
}
