/*
 * An event handler that refreshes model instances and then repaints the canvas. The refresh only
 * runs when edit mode has a current model with a source. The repaint runs even when there is no
 * model.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import jp.lanlanex.ui.event.UiEvent

class ParamEditRepaintHandler(
    private val editMode: CModelingEditMode_Main,
    private val paramState: ParameterPalette
) : Function1<UiEvent?, Unit> {
    override fun invoke(p1: UiEvent?) {
        val model = editMode.currentModel
        if (model != null) {
            val source = model.source
            if (source != null) {
                source.updateModelInstances()
            }
        }
        paramState.pack.repaintCanvas()
    }
}
