/*
 * Wraps a model source and a model instance for template editing, with art meshes wrapped in
 * ArtMeshWrapper and lookups by guid. Parameter values can be reset to defaults, stored in a
 * snapshot map shared by every template, or overwritten from parameterSetOverride; applyParameters
 * then refreshes the model's appearance. removeOrphanDeformers counts how many objects target each
 * deformer and removes those with none, recording each removal in the given undo group. The
 * renderer wrapper is built lazily on first use.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.cubism.doc.modeling.ui.viewer.ModelRenderer
import com.telvifen.cubism.doc.modeling.ui.viewer.gl_testDraw.ModelDrawWrapper
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CModelGuid
import com.telvifen.undo.GroupUndo

@Suppress("unused")
open class ModelTemplate constructor(val modelSource: CModelSource, model: CModel?, modelName: String, drawWidth: Int, drawScale: Float) {

    private var modelName = modelName

    /**
     * A model passed in is used as it is; otherwise a new instance is created from the source.
     */
    val model = model ?: modelSource.createModelInstance()
    val artMeshes: List<ArtMeshWrapper> = this.model.allArtMeshes
            .filter { it.source.parent?.isSketch == false }.map { mesh -> ArtMeshWrapper(this, mesh.source, mesh) }

    var parameterSetOverride: CParameterSet? = null

    val canvasWidth: Int get() = modelSource.canvas.pixelWidth
    val canvasHeight: Int get() = modelSource.canvas.pixelHeight
    val parameterSourceSet: CParameterSourceSet get() = modelSource.parameterSourceSet
    val parameterSet: CParameterSet get() = model.parameterSet

    fun findArtMesh(guid: CDrawableGuid): ArtMeshWrapper? {
        // The first wrapper with that guid, or null when none matches.
        return artMeshes.find { it.drawableGuid == guid }
    }

    /**
     * モデルが持つ子孫が一つもいないDraw/Rotationを削除
     */
    fun removeOrphanDeformers(undo: GroupUndo) {
        // Map<1つ上の階層のGuid,子の数>
        val parentGuids = HashMap<CDeformerGuid, Int>()
        // Every deformer starts at zero, so one that no object targets keeps a count of zero.
        modelSource.allDeformers.forEach { parentGuids[it.guid] = 0 }

        // 各IDが持つ子の数を調べていく
        modelSource.allObjects.forEach {

            // A guid that is not a known deformer still gets a count, which is at least 1, so it
            // is never chosen for removal.
            val parentGuid = it.targetDeformerGuid

            // 親が存在していれば、子の数を数える
            // 存在しなければ親の登録をする
            if (parentGuids[parentGuid] == null) {
                parentGuids[parentGuid] = 1
            } else {
                parentGuids[parentGuid] = parentGuids[parentGuid]!! + 1
            }
        }

        // Deformers still at zero have no children and are removed.
        val sourcesToRemove = parentGuids.filter { it.value == 0 }
        sourcesToRemove.forEach {
            // Throws if the deformer source cannot be found or has no parent.
            val part = modelSource.getDeformerSource(it.key)!!
            val parentPart = part.parent!!
            undo += parentPart.handler.removePartChild(part as ACParameterControllableSource)
        }
    }

    fun clearState() {}

    /** 現在のパラメータ値を保存 */
    fun snapshotParameters() {
        // The map is in the companion object, so a later snapshot for the same model guid replaces
        // the earlier one.
        parameterSnapshots[model.source.guid] = model.parameterSet.reflectCopy()
    }

    /** パラメータ値を初期値にリセット */
    fun resetParameters() {
        // Values change here, but the appearance is refreshed only when applyParameters runs.
        model.parameterSet.parameters.forEach { param ->
            param.value = param.source.defaultValue
        }
    }

    /** 保存してあったパラメータ値に変更 */
    fun applyParameters() {
        if (parameterSetOverride != null) {
            // Values are copied by id; the appearance update below runs whether or not an override
            // exists.
            parameterSet.setValuesById(parameterSetOverride!!)
        }
        ModelUpdater.updateAppearance(model, ModelingSelectionState.instance, null)
    }

    /**
     * Created on first access, using the model name given at construction.
     */
    val drawWrapper: ModelDrawWrapper by lazy { ModelDrawWrapper(ModelRenderer(modelSource, model, modelName)) }

    /** Whether the layout view marks the warp deformers' points. */
    var isWarpDeformerVisible: Boolean = false

    /** Whether the layout view marks the rotation deformers' pivots. */
    var isRotationDeformerVisible: Boolean = false

    companion object {
        private val parameterSnapshots: HashMap<CModelGuid, CParameterSet> = HashMap()
    }

}
