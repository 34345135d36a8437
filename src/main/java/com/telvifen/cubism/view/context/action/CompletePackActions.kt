package com.telvifen.cubism.view.context.action

import app.text.Messages
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.action.action_meshEditor.MeshEditorHelper
import com.telvifen.undo.SimpleUndo

/**
 * The subdivision commands of the mesh editor's context menu: every triangle of the selected
 * meshes is split into 4, 9 or 16.
 */
object CompletePackActions {
    /** Splits each triangle into 4. */
    fun subdivideInto4(pack: CECompletePack) = subdivide(pack, 2)

    /** Splits each triangle into 9. */
    fun subdivideInto9(pack: CECompletePack) = subdivide(pack, 3)

    /** Splits each triangle into 16. */
    fun subdivideInto16(pack: CECompletePack) = subdivide(pack, 4)

    /**
     * Division is the number of splits per edge: 2 gives 2 × 2 = 4 triangles, 3 gives 9 and 4
     * gives 16.
     */
    private fun subdivide(pack: CECompletePack, division: Int) {
        val editor = pack.currentEditMode as? CModelingEditMode_MeshEditor ?: return
        // Without edit data nothing happens and no edit begins. When nothing is selected, an empty
        // edit is still begun and ended.
        val meshes = editor.editDataList?.filter { it.isSelected }?.map { it.editableMesh } ?: return
        val undo = editor.beginEdit(Messages.translate("CUB3-2171"))
        for (mesh in meshes) {
            // Registered before subdivideMesh runs; both undo and redo mark the mesh's positions
            // as updated.
            val undoMesh = SimpleUndo(Messages.translate("CUB3-0527"), mesh)
            undoMesh.addUndoRedoListener { mesh.setPositionUpdated() }
            undo.addEdit(undoMesh, false)
            MeshEditorHelper.subdivideMesh(mesh, division)
        }
        editor.endEditDefault()
        // Bounds are marked stale after the edit ends, because subdivision changes the mesh.
        editor.selector.boundingBox.setDirty()
        pack.updateParameter()
        pack.repaintCanvas()
    }
}
