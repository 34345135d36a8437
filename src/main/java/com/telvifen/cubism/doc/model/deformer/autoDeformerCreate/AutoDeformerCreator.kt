package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid

/**
 * 自動デフォーマ作成: classifies the art meshes of [model] ([DeformerAssigner]) and shows the guess in
 * the preview ([AutoDeformerPreviewDialog]), where each art mesh lies under the face part's deformer
 * it goes under, or under the root; on OK builds a warp deformer for every face part
 * ([AutoDeformerBuilder]) in the root part under the root deformer, around the art meshes the tree
 * holds for it, and places those art meshes under it, keeping their shape. The whole is one edit
 * of [editMode].
 */
class AutoDeformerCreator(
    private val model: CModel,
    private val completePack: CECompletePack,
    private val editMode: CModelingEditMode_Main
) {

    fun create() {
        // Nothing is excluded from the guess; the second result is not used.
        val (guess, _) = DeformerAssigner(model).assign(emptySet())
        // Only targets with a face part get a node of their own.
        val parts = DeformerTarget.values().filter { partOf(it) != null }.associateWith { AutoDeformerNode(DeformerTargetItem(it)) }
        val root = AutoDeformerNode(DeformerTargetItem(DeformerTarget.NOTHING), parts.values.toList())
        // Art meshes with no guess, or with a body target, start under the root node.
        for (artMesh in model.allArtMeshes) {
            (parts[guess[artMesh.guid]] ?: root).insertNode(AutoDeformerNode(DeformerNodeData(artMesh)))
        }
        val preview = AutoDeformerPreviewDialog(root)
        // Cancelling the preview builds nothing.
        if (preview.showModal()) build(preview.assignment())
    }

    private fun build(assignment: Map<CDrawableGuid, DeformerTarget>) {
        // Every part gets a list, possibly empty, so getValue below cannot fail.
        val artMeshesForEachPart = AutoDeformerPart.values().associateWith { ArrayList<CArtMesh>() }
        for ((guid, target) in assignment) {
            val part = partOf(target) ?: continue
            // Art meshes no longer in the model are skipped.
            artMeshesForEachPart.getValue(part).add(model.getArtMesh(guid) ?: continue)
        }

        // Building and moving the art meshes form one edit, so a single undo reverts all of it.
        val undo = editMode.beginEdit(Messages.identity("Create Auto Deformer"))
        val deformers = HashMap<DeformerTarget, ACDeformerSource>()
        AutoDeformerBuilder(
            completePack, model, editMode, artMeshesForEachPart,
            model.source.rootPart, CDeformerGuid.rootGuid()
        ).build(undo, deformers)

        // Art meshes are moved only after building, since the deformers exist only from that
        // point. Targets without a built deformer are skipped.
        for ((guid, target) in assignment) {
            val deformer = deformers[target] ?: continue
            val artMesh = model.getArtMesh(guid) ?: continue
            DeformerCommands.setTargetDeformer(model, artMesh.source, deformer.guid, undo, true)
        }
        model.source.updateModelInstances()
        editMode.endEditDefault()

        completePack.updateDeformerPalette()
        completePack.updatePartPalette()
        completePack.repaintCanvas()
    }

    /** The face part whose deformer takes the art meshes of [target] (null for the body targets). */
    private fun partOf(target: DeformerTarget): AutoDeformerPart? = when (target) {
        DeformerTarget.FACE -> AutoDeformerPart.FACE
        DeformerTarget.LEFT_EYE -> AutoDeformerPart.LEFT_EYE
        DeformerTarget.RIGHT_EYE -> AutoDeformerPart.RIGHT_EYE
        DeformerTarget.LEFT_EYE_BALL -> AutoDeformerPart.LEFT_EYE_BALL
        DeformerTarget.RIGHT_EYE_BALL -> AutoDeformerPart.RIGHT_EYE_BALL
        DeformerTarget.LEFT_EYE_BROWS -> AutoDeformerPart.LEFT_BROW
        DeformerTarget.RIGHT_EYE_BROWS -> AutoDeformerPart.RIGHT_BROW
        DeformerTarget.LEFT_EAR -> AutoDeformerPart.LEFT_EAR
        DeformerTarget.RIGHT_EAR -> AutoDeformerPart.RIGHT_EAR
        DeformerTarget.MOUTH -> AutoDeformerPart.MOUTH
        DeformerTarget.NOSE -> AutoDeformerPart.NOSE
        else -> null
    }
}
