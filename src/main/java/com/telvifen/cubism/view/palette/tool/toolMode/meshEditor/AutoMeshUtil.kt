/*
 * Runs automatic mesh generation for a list of generators while the modeling edit mode is active,
 * and wraps the run in one undoable edit. The public entry checks the document and the mode. On a
 * starting or updated phase it calls preUpdateMesh, which opens or reuses a group undo, warns
 * topology observers and records undo entries. It then starts every generator. When the last
 * generator in the list finishes during an ending or updated phase, postUpdateMesh announces the
 * topology change, closes the edit and runs endTask. Both helpers print and swallow any Throwable,
 * so failures never reach the caller.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.meshEditor

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.extension.meshGenerator.CMeshGeneratorExtension
import com.telvifen.cubism.doc.model.extension.structureObserver.CTopologyObserverExtension
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.flags.FeatureFlagsK
import com.telvifen.serialize.DontObfuscateForDebug
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.undo.isUsableOrActive
import com.telvifen.util.UUOption
import app.text.Messages

@DontObfuscateForDebug
object AutoMeshUtil {

    /**
     * Returns silently when there is no current document or it is not a CModelingDocument. In any
     * other edit mode it shows a notice and returns. Nothing is generated in either case.
     */
    fun updateMeshFromInspector_inModelingMode(
        completePack: CECompletePack,
        phase: AdjustmentPhase,
        meshGenerators: List<CMeshGeneratorExtension>,
        groupUndo: GroupUndo? = null,
        endTask: (() -> Unit)? = null,
    ) {
        val doc = completePack.currentDoc ?: return
        if (doc !is CModelingDocument) return

        // モデル化モード以外ではエラーとする
        if (doc.currentEditMode != doc.editMode_modeling) {
            UUOption.showColoredNotice(
                Messages.translate("CUB3-0794"))
            return
        }

        // An updated phase passes both this check and the ending check in onFinish, so a single
        // call opens and closes the edit. A starting phase only opens the edit, and a later ending
        // phase closes it.
        if (phase.isStartingOrUpdated) {
            preUpdateMesh(completePack, meshGenerators, groupUndo)
        }

        for (meshGenerator in meshGenerators) {
            // Every generator reports through onFinish, and the canvas is repainted after each
            // one. postUpdateMesh runs only from the callback of the generator that is last in the
            // list. With an empty list no generator runs, and postUpdateMesh is never reached.
            meshGenerator.updateMesh(
                phase,
                onFinish = {
                    assert(FeatureFlagsK.MESH_AUTO_GENERATOR_MULTIPLE_LEVEL_ENABLE_LEVEL_COUNT == 1)
                    // 最後のメッシュの完了時にpostUpdateMeshでエンドタスクまで実行する
                    if (phase.isEndingOrUpdated && meshGenerator == meshGenerators.last()) {
                        postUpdateMesh(completePack, meshGenerators, endTask)
                    }
                    completePack.repaintCanvas()
                }
            )
        }
    }

    // 例外は出力して処理を続ける
    private fun preUpdateMesh(
        completePack: CECompletePack,
        meshGenerators: List<CMeshGeneratorExtension>,
        groupUndo: GroupUndo?) {
        try {
            val doc = completePack.currentDoc!!
            val modelingDoc = doc as CModelingDocument
            doc.selector.clearSubSelection()

            assert(modelingDoc.currentEditMode == modelingDoc.editMode_modeling)
            // A caller-supplied groupUndo receives the entries and no new edit is begun. Otherwise
            // beginEdit opens one on the modeling mode. postUpdateMesh ends the edit with
            // endEditDefault in both cases.
            val effectiveGroupUndo = groupUndo ?:
                modelingDoc.editMode_modeling.beginEdit(Messages.translate("CUB3-0607"))

            // トポロジー変化を事前に通知してから、各メッシュのUndoを登録する
            for (meshGenerator in meshGenerators) {
                val owner = meshGenerator.owner
                val ac = owner as ACParameterControllableSource
                ac.extensions.filterIsInstance<CTopologyObserverExtension>().firstOrNull()
                    ?.let {
                        // Only the first topology observer of each owner is told, using the
                        // owner's current model instance. The call happens before that owner's
                        // undo entries are recorded.
                        it.fireTopologyWillChange(owner.modelSource.currentInstance!!)
                    }

                // Each generator adds up to two entries: the owner handler's undoable, and a
                // SimpleUndo over the editable mesh extension when the owner has one.
                effectiveGroupUndo += meshGenerator.owner.handler.createUndoable(
                    Messages.identity("メッシュ自動生成(${meshGenerator.owner.id})"))
                // the mesh that the mesh edit opens on
                meshGenerator.owner.getEditableMeshExtension()?.let { effectiveGroupUndo += SimpleUndo("Auto Mesh", it) }
            }
        } catch (th: Throwable) {
            // A failure part-way leaves the remaining generators without observer notices or undo
            // entries.
            th.printStackTrace()
        }
    }

    private fun postUpdateMesh(completePack: CECompletePack, meshGenerators: List<CMeshGeneratorExtension>, endTask: (() -> Unit)?) {
        try {
            val doc = completePack.currentDoc!!
            val modelingDoc = doc as CModelingDocument
            assert(modelingDoc.currentEditMode == modelingDoc.editMode_modeling)

            // Mirrors the will-change notice from preUpdateMesh, passing true to the first
            // observer of every owner.
            for (meshGenerator in meshGenerators) {
                val owner = meshGenerator.owner
                val ac = owner as ACParameterControllableSource
                val topologyObserver = ac.extensions.filterIsInstance<CTopologyObserverExtension>().firstOrNull()
                topologyObserver?.fireTopologyChanged(owner.modelSource.currentInstance!!, true)
            }

            // The callback receives the ended undo. Model texture input is reinitialised only when
            // that undo is usable or active. endTask then runs in either case.
            modelingDoc.editMode_modeling.endEditDefault {
                try {
                    if (it?.isUsableOrActive() == true) {
                        modelingDoc.modelSource.textureManager.reinitModelTextureInput()
                    }

                    endTask?.invoke()
                } catch (th: Throwable) {
                    // Catching here keeps an exception from texture setup or endTask from escaping
                    // the end-edit callback.
                    th.printStackTrace()
                }
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }
}
