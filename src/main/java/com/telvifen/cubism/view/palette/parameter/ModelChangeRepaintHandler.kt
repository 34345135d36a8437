/*
 * A model-change callback that updates the current model's instances, if a model is open, then
 * repaints the palette canvas.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import jp.lanlanex.ui.event.UiEvent

internal class ModelChangeRepaintHandler(
    private val mode: CModelingEditMode_Main,
    private val palette: ParameterPalette
) : (UiEvent?) -> Unit {
    fun onModelChanged(uiEvent: UiEvent?) {
        val doc = mode.currentModel?.source

        // Skipped when no model is open, but the repaint below still runs.
        doc?.updateModelInstances()
        palette.completePack.repaintCanvas()
    }

    override fun invoke(event: UiEvent?) {
        this.onModelChanged(event)
    }
}
