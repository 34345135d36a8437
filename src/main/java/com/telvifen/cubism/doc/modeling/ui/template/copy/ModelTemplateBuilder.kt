/*
 * Builds a pruned duplicate of a model source that keeps only the chosen art meshes and the
 * deformers they hang from. buildCopy deep-copies the original in DUPLICATE mode and translates
 * the caller's guids into the copy's guids through the copy mapping. pruneCopy then works on that
 * copy: it removes unchosen art meshes, then deformers outside any kept mesh's chain, then empty
 * parts, parameters and parameter groups. A temporary model instance is created on the copy for
 * the steps that take one, and it is removed from copied.modelInstances before the final setup and
 * verify.
 */
package com.telvifen.cubism.doc.modeling.ui.template.copy

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.ui.template.merge.ModelMerger
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid

/**
 * 元のモデルからスキンにしたいパーツ以外を削除する。
 */
class ModelTemplateBuilder(
    private val original: CModelSource,
    private val artMeshGuids: List<CDrawableGuid>,
    private val topDeformerGuids: List<CDeformerGuid>,
) {

    companion object {
        /**
         * deformerGuid から親方向へ、ルートか topDeformerGuids に含まれる変形器に着くまでの変形器を集める。
         */
        fun collectDeformerChain(
            source: CModelSource,
            topDeformerGuids: List<CDeformerGuid>,
            deformerGuid: CDeformerGuid,
        ): List<CDeformerGuid> {
            if (deformerGuid == CDeformerGuid.root) {
                return emptyList()
            }

            if (topDeformerGuids.contains(deformerGuid)) {
                return listOf(deformerGuid)
            }

            // Throws if the guid does not resolve to a deformer in source.
            val deformer = source.getDeformerSource(deformerGuid)!!
            val parentGuid = deformer.targetDeformerGuid

            return listOf(deformerGuid) + collectDeformerChain(source, topDeformerGuids, parentGuid)
        }
    }

    fun buildCopy(): CModelSource {

        // runWithPostProcess wraps the deep copy so that param.copiedValues afterwards maps
        // original guids to the guids of their copies.
        val param = CopyParam(CopyParam.CopyMode.DUPLICATE)
        val copied = param.runWithPostProcess {
            original.deepCopy(param)
        }!! as CModelSource
        val mapping = param.copiedValues!!

        // Guids missing from the mapping, or mapped to another type, are dropped without notice.
        val copiedArtMeshGuids = artMeshGuids.mapNotNull {
            mapping[it] as? CDrawableGuid
        }
        val copiedDeformerGuids = topDeformerGuids.mapNotNull {
            mapping[it] as? CDeformerGuid
        }

        return pruneCopy(copied, copiedArtMeshGuids, copiedDeformerGuids)
    }

    private fun pruneCopy(
        copied: CModelSource,
        inputArtMeshGuids: List<CDrawableGuid>,
        inputDeformerGuids: List<CDeformerGuid>
    ): CModelSource {

        // The instance is built from the full copy and its appearance is updated before any
        // removal. Later deformer moves, removals and the parameter cleanup all go through this
        // instance.
        val instance = copied.createModelInstance()
        ModelUpdater.sInstance.updateAppearance(instance, ModelingSelectionState(null), null)

        run {

            // Every art mesh whose guid is not in the input list is removed, with no instance
            // passed.
            copied.allArtMeshes.filter {
                inputArtMeshGuids.contains(it.guid) == false
            }.run {
                copied.handler.removeObjects(this, null)
            }

            copied.setup()
        }

        ModelMerger.idMapFor(copied)
        copied.setup()

        // Deformer pruning runs after the art meshes are removed and setup is run again.
        pruneDeformers(instance, inputArtMeshGuids, inputDeformerGuids)

        applyRootPart(instance.source)
        applyParameterSet(instance.source, instance.parameterSet)
        applyModelParameters(instance)

        // Detaches the temporary instance so the returned copy does not carry it.
        copied.modelInstances.remove(instance)

        // Setup or verify failures are only printed, and the copy is still returned.
        try {
            copied.setup()
            copied.verify(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return copied
    }

    private fun pruneDeformers(
        instance: CModel,
        inputArtMeshGuids: List<CDrawableGuid>,
        inputDeformerGuids: List<CDeformerGuid>
    ) {

        val original = instance.source

        val sourceGuidsToRemove = collectRemovableDeformers(original, inputArtMeshGuids, inputDeformerGuids)

        // Kept deformers whose parent is about to be removed are moved under root first. Example:
        // top deformer D2 has parent D1, and D1 is on no kept chain. D1 is removed and D2 is
        // reattached to root.
        val movable = original.allDeformers.filter {
            sourceGuidsToRemove.contains(it.guid) == false && sourceGuidsToRemove.contains(it.targetDeformerGuid)
        }
        for (defo in movable) {
            DeformerCommands.moveUnder(instance, defo as ACParameterControllableSource, CDeformerGuid.root, null)
        }

        val sourcesToRemove = sourceGuidsToRemove.mapNotNull {
            original.getDeformerSource(it)
        }
        original.handler.removeObjects(sourcesToRemove, instance)

        // Rebuilds the instance after the deformer tree has changed.
        instance.reinitModelInstance()
    }

    /**
     * Returns every deformer of targetSource minus the union of the chains of the input art
     * meshes. A selected top deformer that no kept mesh reaches through its chain is therefore
     * removed as well.
     */
    private fun collectRemovableDeformers(
        targetSource: CModelSource,
        inputArtMeshGuids: List<CDrawableGuid>,
        inputDeformerGuids: List<CDeformerGuid>
    ): List<CDeformerGuid> {
        // Input guids that do not resolve to an art mesh contribute no chain.
        val artMeshes = inputArtMeshGuids.mapNotNull {
            targetSource.getArtMeshSource(it)
        }

        val alwaysKeptDeformers = artMeshes.flatMap {
            collectDeformerChain(targetSource, inputDeformerGuids, it.targetDeformerGuid)
        }
        val uniqueKeepGuids = alwaysKeptDeformers.distinct()

        return targetSource.allDeformers.map { it.guid }.filter {
            uniqueKeepGuids.contains(it) == false
        }
    }

    private fun applyRootPart(targetSource: CModelSource) {
        // 残ったパーツのうち要素を持たないものを削除
        targetSource.handler.removeDescendantEmptyParts(targetSource.rootPart)
    }


    private fun applyParameterSet(targetSource: CModelSource, parameterSet: CParameterSet) {
        // Removes parameters that removeEmptyParameters treats as empty, using the temporary
        // instance's parameter set.
        targetSource.handler.removeEmptyParameters(parameterSet)
    }


    private fun applyModelParameters(
        tempInstance: CModel
    ) {
        // 空のパラメータグループを削除
        tempInstance.source.handler.removeEmptyParameterGroups(tempInstance.parameterSet)

    }

}
