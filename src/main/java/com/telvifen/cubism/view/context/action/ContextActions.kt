package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack

/**
 * The reflect commands of the mesh editor's context menu: the selected mesh is mirrored
 * horizontally (D), vertically (E) or both ways (B).
 */
object ContextActions {
    val instance get() = this

    fun reflectHorizontally(pack: CECompletePack) = reflect(pack, ModelingActions.AxisMode.HORIZONTAL)

    fun reflectVertically(pack: CECompletePack) = reflect(pack, ModelingActions.AxisMode.VERTICAL)

    fun reflectBothWays(pack: CECompletePack) = reflect(pack, ModelingActions.AxisMode.BOTH)

    private fun reflect(pack: CECompletePack, axis: ModelingActions.AxisMode) {
        // Outside the mesh editor nothing happens; the inspector is refreshed after the reflect,
        // so it shows the mirrored mesh.
        val editor = pack.currentEditMode as? CModelingEditMode_MeshEditor ?: return
        editor.reflect(axis)
        pack.updateInspector()
        pack.repaintCanvas()
    }
}
