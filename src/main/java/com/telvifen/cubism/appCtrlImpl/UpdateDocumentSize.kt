/*
 * On a UI event, copies the canvas pixel size into every view context of the document, rebuilds
 * model instances and repaints.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.type.CSize
import jp.lanlanex.ui.event.UiEvent

internal class UpdateDocumentSize(
    private val document: CModelingDocument,
    private val ctrl: CEAppCtrl,
) : (UiEvent?) -> Unit {
    override fun invoke(uiEvent: UiEvent?) {
        for (viewContext in document.viewContexts) {
            // A new CSize is built for each view; for example, a 1024 by 768 canvas gives every
            // view a documentSize of 1024 by 768.
            viewContext.documentSize = CSize(
                document.modelSource.canvas.pixelWidth,
                document.modelSource.canvas.pixelHeight,
            )
        }
        document.modelSource.updateModelInstances()

        ctrl.completePack.repaintCanvas()
    }
}
