/*
 * Runs mesh generation for the meshes selected in the mesh edit mode, deferring the work on the UI
 * thread. The entry method checks the document and the mode. On a starting or updated phase,
 * preUpdateMesh opens an edit and records a SimpleUndo for each selected mesh. It then schedules
 * updateMesh_exe under a name built from the phase. updateMesh_exe runs MeshGeneratorRunner for
 * each mesh and hands the end task only to the last one. That task ends the edit on an ending or
 * updated phase.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.meshEditor

import com.telvifen.cubism.doc.model.extension.meshGenerator.MeshGeneratorRunner
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.flags.FeatureFlagsK
import com.telvifen.serialize.DontObfuscateForDebug
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.core.ICopyable
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import app.text.Messages

@DontObfuscateForDebug
object AutoMeshUtil_InMeshEditor {

    fun updateMeshFromInspector_inMeshEditorMode(
        completePack: CECompletePack,
        phase: AdjustmentPhase,
        selectedMeshes: List<CModelingEditMode_MeshEditor.SelectedMesh>,
    ) {
        // 遅延実行の識別名
        val name = "updateMeshByMeshGenerator" + phase.toString()
        // The key is the fixed prefix plus phase.toString(), so each phase is scheduled under its
        // own name. Ending and updated phases use a delay of 5, and other phases use 10.
        val time = if (phase.isEndingOrUpdated) 5L else 10L

        val doc = completePack.currentDoc ?: return
        if (doc !is CModelingDocument) return

        if (doc.currentEditMode != doc.editMode_meshEdit) {
            // Unlike the modeling-mode variant, a wrong mode is only logged; no notice is shown.
            AppLogger.error("not in mesh mode")
            return
        }

        if (phase.isStartingOrUpdated) {
            preUpdateMesh(completePack, selectedMeshes)
        }

        // 少し遅らせてメッシュ更新を実行する
        UiThreads.invokeLaterOnce(
            time,
            name,
            false
        ) {
            updateMesh_exe(completePack, selectedMeshes, phase) {
                if (phase.isEndingOrUpdated) {
                    postUpdateMesh(completePack)
                }
            }
        }
    }

    fun preUpdateMesh(
        completePack: CECompletePack,
        selectedMeshes: List<CModelingEditMode_MeshEditor.SelectedMesh>) {
        try {
            val doc = completePack.currentDoc!!
            val modelingDoc = doc as CModelingDocument
            assert(modelingDoc.currentEditMode == modelingDoc.editMode_meshEdit)
            val groupUndo =
                modelingDoc.editMode_meshEdit.beginEdit(Messages.translate("CUB3-0607"))
            for (selectedMesh in selectedMeshes) {
                // After each undo or redo, the listener calls invalidateMesh on the mesh's source.
                val simpleUndo = SimpleUndo("Auto Mesh", selectedMesh.copyable as ICopyable)
                simpleUndo.addUndoRedoListener { selectedMesh.source.invalidateMesh() }
                groupUndo += simpleUndo
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    fun postUpdateMesh(completePack: CECompletePack) {
        try {
            val doc = completePack.currentDoc!!
            val modelingDoc = doc as CModelingDocument
            assert(modelingDoc.currentEditMode == modelingDoc.editMode_meshEdit)
            // Closes the edit opened by preUpdateMesh on an earlier or the same phase.
            modelingDoc.editMode_meshEdit.endEditDefault()
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    fun updateMesh_exe(
        completePack: CECompletePack,
        selectedMeshes: List<CModelingEditMode_MeshEditor.SelectedMesh>,
        phase: AdjustmentPhase,
        endTask: () -> Unit,
    ) {
        try {
            for (selectedMesh in selectedMeshes) {
                assert(FeatureFlagsK.MESH_AUTO_GENERATOR_MULTIPLE_LEVEL_ENABLE_LEVEL_COUNT == 1)
                // For example, with three selected meshes the first two get noOpTask and the third
                // gets endTask. An exception stops the loop, and the remaining meshes are not run.
                val noOpTask: () -> Unit = {}
                // エンドタスクは最後のメッシュにのみ渡す
                MeshGeneratorRunner.run(
                    completePack = completePack,
                    source = selectedMesh.source,
                    copyable = selectedMesh.copyable,
                    phase = phase,
                    onFinish = if (selectedMesh == selectedMeshes.last()) endTask else noOpTask
                )
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }
}
