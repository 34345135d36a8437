package unnamed

import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.type.CPoint

/**
 * Gives the mesh editor's selection group (the meshes being edited, with their undo state) for
 * work done outside a mouse action, such as the tool panel's buttons.
 */
object RefreshTask {
    val instance get() = this

    /**
     * The selection group of the current view, or null when no view is current or its document
     * is not in the mesh editor.
     */
    fun getSelectionGroup(pack: CECompletePack): SelectionGroupAction? {
        val view = pack.getCurrentViewContext() ?: return null
        // Only the mesh editor mode gives a selection group; every other mode gives null.
        if (view.doc.currentEditMode !is CModelingEditMode_MeshEditor) return null
        // Built afresh on each call, with no mouse event and a new CPoint, since no pointer is
        // involved.
        return SelectionGroupAction(pack, view, null, CPoint())
    }

    /** Same as [getSelectionGroup]. */
    fun groupActionFor(pack: CECompletePack): SelectionGroupAction? = getSelectionGroup(pack)

    /** The selection group the stroke mesh work runs on ([getSelectionGroup]). */
    fun findAction(pack: CECompletePack): SelectionGroupAction? = getSelectionGroup(pack)
}
