/*
 * Classifies every art mesh outside an excluded set and turns each class into a DeformerTarget,
 * splitting side-dependent classes by isLeftMesh. assign gathers the GUIDs, calls
 * AutoDeformerClassifier once for all of them, then runs targetFor on each classified mesh.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.type.CDrawableGuid

/**
 * 自動デフォーマ作成でクラス分類済みのアートメッシュに対して、どのデフォーマに割り当てるかを判定する。
 */
class DeformerAssigner(private val model: CModel) {

    /**
     * 対応が決められたアート・メッシュたちと、対応が決められなかった（未分類の）アート・メッシュたちを返す。
     *
     * @param excludedGuids 判定の対象から除外するアートメッシュの GUID セット。
     */
    fun assign(excludedGuids: Set<CDrawableGuid>): Pair<Map<CDrawableGuid, DeformerTarget>, Set<CDrawableGuid>> {
        // If every mesh is excluded, the classifier still runs on an empty list and both returned
        // collections are empty.
        val targetGuids = model.allArtMeshes
            .filterNot { excludedGuids.contains(it.guid) }
            .map { it.guid }

        val guidToClass: Map<CDrawableGuid, PredictionClass> =
            AutoDeformerClassifier(model).classifyDrawables(targetGuids)

        val assignment = mutableMapOf<CDrawableGuid, DeformerTarget>()
        val unassignedGuids = mutableSetOf<CDrawableGuid>()

        for (guid in targetGuids) {
            // The GUIDs come from allArtMeshes above, so the mesh is expected to exist; a null
            // would throw NullPointerException here.
            val artMesh = model.getArtMesh(guid)!!
            val cls = guidToClass[guid]

            // Meshes given no class go into the second set instead of the map, so the two results
            // never share a GUID.
            if (cls == null) {
                unassignedGuids.add(guid)
                continue
            }

            assignment[guid] = targetFor(cls, artMesh)
        }

        return Pair(assignment, unassignedGuids)
    }

    /**
     * クラスと左右判定から、割り当て先の変形器コードを返す。
     *
     * ARM / EYE_BROWS / EYE / EYE_BALL / EAR は左右判定の結果で割り当て先を分ける。
     * BACKGROUND は NOTHING に割り当てる。
     */
    fun targetFor(cls: PredictionClass, artMesh: CArtMesh): DeformerTarget = when (cls) {
        PredictionClass.BACKGROUND -> DeformerTarget.NOTHING
        PredictionClass.UPPER_BODY -> DeformerTarget.BREATH
        PredictionClass.LOWER_BODY -> DeformerTarget.LOWER_BODY
        PredictionClass.HAIR -> DeformerTarget.FACE_ROT
        PredictionClass.FACE -> DeformerTarget.FACE
        PredictionClass.NOSE -> DeformerTarget.NOSE
        PredictionClass.MOUTH -> DeformerTarget.MOUTH
        PredictionClass.NECK -> DeformerTarget.NECK
        // Any mesh not judged left goes to the RIGHT_ variant.
        PredictionClass.ARM -> if (isLeftMesh(model, artMesh)) DeformerTarget.LEFT_ARM_ROT else DeformerTarget.RIGHT_ARM_ROT
        // Brows go to the *_EYE_BROWS_ROT targets, which AutoDeformerBuilder.buildBrows registers
        // for the ANGLE warp, the innermost of the three brow warps.
        PredictionClass.EYE_BROWS -> if (isLeftMesh(model, artMesh)) DeformerTarget.LEFT_EYE_BROWS_ROT else DeformerTarget.RIGHT_EYE_BROWS_ROT
        PredictionClass.EYE -> if (isLeftMesh(model, artMesh)) DeformerTarget.LEFT_EYE else DeformerTarget.RIGHT_EYE
        PredictionClass.EYE_BALL -> if (isLeftMesh(model, artMesh)) DeformerTarget.LEFT_EYE_BALL else DeformerTarget.RIGHT_EYE_BALL
        PredictionClass.EAR -> if (isLeftMesh(model, artMesh)) DeformerTarget.LEFT_EAR else DeformerTarget.RIGHT_EAR
    }

    /**
     * メッシュが左側と判定された場合に true を返す。
     */
    fun isLeftMesh(model: CModel, artMesh: CArtMesh): Boolean =
        !AutoDeformerUtil.instance.isNarrowMesh(model, artMesh)
}
