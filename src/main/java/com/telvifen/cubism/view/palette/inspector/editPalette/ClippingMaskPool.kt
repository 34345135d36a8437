package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.modeling.CModelingDocument

/**
 * クリッピングマスクの描画資源: a drawing setting that needs offscreen masks (a blend mode other
 * than the normal one, offscreen rendering of a part) was turned on in [CModelingDocument]; the
 * masks are made again at the next drawing of its views.
 */
object ClippingMaskPool {
    fun onCompositionChanged(doc: CModelingDocument) = invalidate(doc)

    fun onOffscreenEnabled(doc: CModelingDocument) = invalidate(doc)

    /**
     * Both events invalidate alike. The structure is marked changed before the repaint so that the
     * next drawing builds the masks again.
     */
    private fun invalidate(doc: CModelingDocument) {
        doc.modelSource.notifyStructureChanged()
        doc.completePack.repaintCanvas()
    }
}
