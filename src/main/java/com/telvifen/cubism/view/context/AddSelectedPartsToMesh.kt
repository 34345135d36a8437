/*
 * Adds to the main modeling selector every art mesh that has a selected part among its ancestors,
 * then repaints the canvas.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main

/** Adds to the selection the art meshes that lie under the selected parts (at any depth). */
object AddSelectedPartsToMesh {
    fun execute(view: CEViewContext, source: EventSource) {
        val doc = view.completePack.currentDoc as? CModelingDocument ?: return
        // Does nothing outside a modeling document or its main edit mode.
        val selector = (doc.currentEditMode as? CModelingEditMode_Main)?.selector ?: return
        // A set keeps the ancestor test below a lookup per parent.
        val parts = selector.getSelectedObjects().filterIsInstance<CPartSource>().toSet()
        if (parts.isEmpty()) return
        val meshes = doc.modelSource.allArtMeshes.filter { mesh -> mesh.getAllParents().any { it in parts } }
        for (mesh in meshes) {
            // Meshes already selected are skipped, so none is added twice.
            if (!selector.isSelected(mesh.selection)) selector.addSelected(mesh)
        }
        view.completePack.repaintCanvas()
    }
}
