package com.telvifen.cubism.doc.modeling

import app.text.Messages
import com.telvifen.core.id.Id
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.modeling.util.AtlasBuilder
import com.telvifen.cubism.doc.modeling.util.MeshEditOps
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.AutoMeshUtil_InMeshEditor
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.editableMesh.MeshPointRef2
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption

/**
 * The mesh editor of a [CModelingDocument]: the meshes of some art meshes are edited as copies
 * ([EditData]) with an undo history of their own. Applying the session writes the copies back
 * into the art meshes as one edit of the modeling mode; cancelling drops them.
 */
class CModelingEditMode_MeshEditor(
    completePack: CECompletePack,
    doc: CModelingDocument
) : CModelingEditMode_Base(completePack, doc) {

    /** An art mesh to edit and the copy of its mesh to edit it on. */
    class EditTarget(val artMesh: CArtMeshSource, val editableMesh: GEditableMesh2)

    /**
     * An art mesh under edit and the copy of its mesh being edited. [isSelected] marks the meshes
     * the mesh commands work on.
     */
    class EditData(artMesh: CArtMeshSource, editableMesh: GEditableMesh2) {
        val artMesh: CArtMeshSource = artMesh

        /**
         * The JvmName is needed because the getter would otherwise compile to getArtMeshSource()
         * and clash with the function below.
         */
        @get:JvmName("artMeshSource_")
        val artMeshSource: CArtMeshSource
            get() = artMesh

        fun getArtMeshSource(): CArtMeshSource = artMesh

        /**
         * Renamed on the JVM for the same reason, so it does not clash with getEditableMesh().
         */
        @get:JvmName("editableMesh_")
        val editableMesh: GEditableMesh2 = editableMesh

        fun getEditableMesh(): GEditableMesh2 = editableMesh

        var isSelected: Boolean = true

        fun mesh(): GEditableMesh2 = editableMesh

        /** Whether the mesh is one the mesh commands work on now. */
        fun isActive(): Boolean = isSelected

        /**
         * Only the art mesh id is shown, not the mesh.
         */
        override fun toString(): String = "EditData(${artMesh.id})"
    }

    /** A mesh whose generated shape is updated from the inspector, with what its undo records. */
    class SelectedMesh(val source: CArtMeshSource, val copyable: GEditableMesh2)

    override val editModeName: String = "Mesh Editor"

    @HideInInspector
    override val selector: CModelingSelector_MeshEditor = CModelingSelector_MeshEditor()

    @HideInInspector
    override val treeAccess: TreeAccess = EditModeTreeAccess(this, editModeName)

    /** The meshes of the session under way; null when no session has been started. */
    var editDataList: List<EditData>? = null
        private set

    /**
     * Starts a session on [targets]: the history of the previous session is dropped and every mesh
     * is selected.
     */
    fun startMode(targets: List<EditTarget>) {
        // Grouping all the history and killing the group drops what the previous session recorded,
        // so undo cannot reach meshes that are no longer edited.
        undoManager.createGroupUndoForAllHistory(editModeName, true).die()
        // Cleared first so that selections of the previous session's meshes, with their selected
        // points, do not stay in the selector.
        selector.clearSelection()
        editDataList = targets.map { EditData(it.artMesh, it.editableMesh) }
        // Matches EditData.isSelected, which starts true: at the start every mesh is both selected
        // and active for the commands.
        for (target in targets) selector.addSelected(target.editableMesh.selection)
    }

    /** Whether the art mesh [id] is edited in the session under way. */
    fun isEditing(id: Id): Boolean = editDataList?.any { it.artMesh.id == id } == true

    /** The edit data of [source]; null when it is not edited. */
    fun getEditDataFor(source: CArtMeshSource): EditData? = editDataList?.firstOrNull { it.artMesh === source }

    /** The edited meshes the commands work on. */
    private fun selectedEditData(): List<EditData> = editDataList?.filter { it.isSelected } ?: emptyList()

    /** Mirrors the points of the selected mesh. */
    fun reflect(axis: ModelingActions.AxisMode) = MeshEditOps.reflectMesh(this, axis)

    /** Merges the selected points of the selected mesh. */
    fun merge() = MeshEditOps.mergeMesh(this)

    /** Ends the session, dropping the edited meshes. */
    fun editCancel(ctrl: CEAppCtrl) = ModelingActions.updateMeshEditorView(ctrl, doc, false, true)

    /** Copies the selected points of the selected mesh. */
    override fun copyOrCut(isCut: Boolean) = SwingTaskRunner.runSynchronously(MeshEditorCopyHandler(this))

    /** Adds the copied points to the selected mesh. */
    override fun paste() = AtlasBuilder.pasteMesh(this)

    /** Deletes the selected points of the selected meshes, with their edges, as one edit. */
    override fun delete() {
        // Only meshes with selected points take part; when there are none, no edit is begun and
        // nothing enters the undo history.
        val meshes = selectedEditData().map { it.editableMesh }.filter { it.selection.pointSelector.selectedCount > 0 }
        if (meshes.isEmpty()) return
        val undo = beginEdit("Delete Points")
        for (mesh in meshes) {
            // Refs of other kinds are filtered out before deleting.
            undo += mesh.handler.deletePoints(mesh.selection.pointSelector.selectedPoints.filterIsInstance<MeshPointRef2>(), false)
            // The refs still selected would name deleted points, so the point selection is
            // cleared.
            mesh.selection.clearSubSelection()
        }
        // The deletions of all meshes end as one edit, so a single undo restores every mesh.
        endEdit {
            selector.boundingBox.setDirty()
            completePack.repaintCanvas()
        }
    }

    /** Clears the selected points of the edited meshes. */
    override fun escape() {
        // All edited meshes lose their selected points, not only the active ones; which meshes are
        // selected does not change.
        editDataList?.forEach { it.editableMesh.selection.clearSubSelection() }
        selector.boundingBox.setDirty()
        completePack.repaintCanvas()
    }

    /** Selects every point of the selected meshes. */
    override fun selectAll() {
        for (data in selectedEditData()) {
            val selection = data.editableMesh.selection
            // Checked first because addSelected moves an existing selection to the end of the
            // list, which would change the order.
            selection.pointSelector.addAll(data.editableMesh.allPointRef)
            if (!selector.isSelected(selection)) selector.addSelected(selection)
        }
        selector.boundingBox.setDirty()
        completePack.repaintCanvas()
    }

    /** Generates the selected meshes again with their mesh generator settings. */
    fun autoGenerateMesh_inMeshEditor() {
        // With no active mesh, a message is shown and the generator is not called.
        val meshes = selectedEditData().map { SelectedMesh(it.artMeshSource, it.editableMesh) }
        if (meshes.isEmpty()) {
            UUOption.showInformationOnFrame(Messages.translate("CUB3-1017"))
            return
        }
        AutoMeshUtil_InMeshEditor.updateMeshFromInspector_inMeshEditorMode(completePack, AdjustmentPhase.UPDATED_DIRECTLY, meshes)
    }

    /** Joins the points of the selected meshes with triangles (the edges made so far are kept). */
    fun commandAutoConnect() {
        val meshes = selectedEditData().map { it.editableMesh }
        if (meshes.isEmpty()) {
            UUOption.showInformationOnFrame(Messages.translate("CUB3-1017"))
            return
        }
        val undo = beginEdit("Auto Connect")
        for (mesh in meshes) {
            // Created and added before autoConnect runs, while the mesh still has its old
            // triangles; keep this order.
            undo += SimpleUndo("Auto Connect", mesh)
            mesh.autoConnect(true, false)
        }
        // One edit covers every mesh, so one undo reverts the whole command.
        endEdit {
            selector.boundingBox.setDirty()
            completePack.repaintCanvas()
        }
    }

    /** [isEditing] as a property: an edit is open. */
    val isEditing: Boolean
        @JvmName("isEditingNow") get() = isEditing()
}
