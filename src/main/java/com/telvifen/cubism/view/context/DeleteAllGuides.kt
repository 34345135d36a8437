/*
 * Clears all modeling guides of the current modeling document as one undoable edit, then repaints;
 * other document types or an empty guide list change nothing.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.undo.SimpleUndo

/** Removes every guide of the model, as one edit. */
object DeleteAllGuides {
    fun execute(view: CEViewContext, source: EventSource) {
        val pack = view.completePack
        val doc = pack.currentDoc as? CModelingDocument ?: return
        val guides = doc.modelSource.guides
        // Returning here opens no edit, so an empty list leaves no undo entry.
        if (guides.guidesModeling.isEmpty()) return
        val undo = doc.currentEditMode.beginEdit("Delete All Guides")
        undo += SimpleUndo("Delete All Guides", guides)
        guides.guidesModeling.clear()
        doc.currentEditMode.endEdit { pack.repaintCanvas() }
    }
}
