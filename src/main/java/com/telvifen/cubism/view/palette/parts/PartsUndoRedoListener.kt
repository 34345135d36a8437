package com.telvifen.cubism.view.palette.parts

import jp.lanlanex.ui.event.UiEvent

/**
 * Undo/Redo of an edit made in the parts palette: the model instances are rebuilt and the parts
 * palette, the deformer palette and the canvas follow.
 */
class PartsUndoRedoListener(private val palette: PartsPalette) : (UiEvent) -> Unit {
    override fun invoke(event: UiEvent) {
        // Model instances are rebuilt first so the palettes and canvas read the restored model.
        // Without a model source, only the refresh runs.
        palette.modelSource?.updateModelInstances()
        palette.pack.updatePartPalette()
        palette.pack.updateDeformerPalette()
        palette.pack.repaintCanvas()
    }
}
