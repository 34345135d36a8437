/*
 * UI event handler that rebuilds the document's model instances first, so the part palette update
 * and the EditorHost refresh that follow see the new instances.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.modeling.CModelingDocument
import jp.lanlanex.ui.event.UiEvent

internal class OnModelUpdatedAction(
    private val document: CModelingDocument,
    private val handler: PartsPaletteMouseHandler
) : (UiEvent) -> Unit {
    override fun invoke(event: UiEvent) {
        document.getModelSource().updateModelInstances()
        handler.host.pack.updatePartPalette(true)
        EditorHost.refresh()
    }
}
