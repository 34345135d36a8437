package com.telvifen.cubism.doc.modeling.ui.template.meshBake

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.ui.template.ModelTemplate
import com.telvifen.cubism.doc.modeling.ui.template.TemplateHost
import com.telvifen.cubism.doc.modeling.ui.template.merge.ModelMerger
import com.telvifen.cubism.doc.modeling.ui.template.merge.ParameterSorter
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPartGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.util.async.ActionCallback

/**
 * テンプレート適用1回分の編集状態。
 *
 * [prepare] copies the template's parameter groups, parameters, parts and deformers into the
 * destination model and keeps the guid maps from the template's objects to their copies; the
 * art meshes of the pairs are then moved under the copied deformers and parts through these maps.
 * Every edit is recorded in the undo groups this context hands out.
 */
class TemplateEditContext(val host: TemplateHost) {

    /**
     * Both models are read once, here; later changes in the host are not seen. The template and
     * destination getters throw when a model is absent, so check isValid first.
     */
    private val templateOrNull: ModelTemplate? = host.template()
    private val destinationOrNull: ModelTemplate? = host.destination()

    /** テンプレート */
    val template: ModelTemplate
        get() = templateOrNull!!

    /** テンプレートを適用されるモデル */
    val destination: ModelTemplate
        get() = destinationOrNull!!

    /** The model the parameters come from, for the parameter sorter. */
    val sourceModel: ModelTemplate
        get() = template

    /** The model the parameters are copied into. */
    val targetModel: ModelTemplate
        get() = destination

    /** Both models are present and the destination has art meshes to apply the template to. */
    val isValid: Boolean
        get() = templateOrNull != null && destinationOrNull != null && destinationOrNull.artMeshes.isNotEmpty()

    /**
     * This is the host's flag, so it is shared with the session.
     */
    var isBusy: Boolean
        get() = host.isBusy
        set(value) {
            host.isBusy = value
        }

    /**
     * These maps run from the template's guid to the destination's guid.
     */
    private val groupMap = HashMap<CParameterGroupGuid, CParameterGroupGuid>()
    private val parameterMap = HashMap<CParameterGuid, CParameterGuid>()
    private val partGuidMap = HashMap<CPartGuid, CPartGuid>()
    private val deformerGuidMap = HashMap<CDeformerGuid, CDeformerGuid>()

    /** The parts copied from the template, for [finishParts]. */
    private val copiedParts = ArrayList<CPartSource>()

    private val prepareUndo = GroupUndo("prepare template")

    private var applyUndo: GroupUndo? = null

    /** The task reporting the progress of the current application, while one runs. */
    var currentAction: ActionCallback? = null
        private set

    val sourceToTargetMapOfParameterGuids: Map<CParameterGuid, CParameterGuid>
        get() = parameterMap

    val sourceToTargetMapOfParameterGroupGuids: Map<CParameterGroupGuid, CParameterGroupGuid>
        get() = groupMap

    fun host(): TemplateHost = host

    fun srcTemplate(): ModelTemplate = template

    fun dstTemplate(): ModelTemplate = destination

    fun paramMap(): Map<CParameterGuid, CParameterGuid> = parameterMap

    fun partMap(): Map<CPartGuid, CPartGuid> = partGuidMap

    fun deformerMap(): Map<CDeformerGuid, CDeformerGuid> = deformerGuidMap

    /** 適用全体のアンドゥ: the group the application records its edits in. */
    fun newUndo(): GroupUndo = GroupUndo("apply template").also { applyUndo = it }

    /** The edits [prepare] made. */
    fun undoable(): ACUndoable = prepareUndo

    fun onActionStarted(callback: ActionCallback) {
        // An action that starts marks the host busy until setProcessing(false).
        currentAction = callback
        isBusy = true
    }

    fun setProcessing(processing: Boolean) {
        isBusy = processing
    }

    /**
     * テンプレートの構造（パラメータ、パーツ、デフォーマ）を適用先にコピーする。 Parameters whose id and
     * type the destination already has are shared rather than copied.
     */
    fun prepare() {
        val src = template.modelSource
        val dst = destination.modelSource

        // Groups come first so that copied parameters find their groups through groupMap.
        prepareUndo += ModelMerger.mergeParameterGroupsInto(src, dst, groupMap, { dst.setup() }, { true })

        for (parameter in src.allParameters) {
            // A parameter is shared only when both id and type match. The same id with another
            // type gets a copy.
            val existing = dst.allParameters.firstOrNull { it.id == parameter.id && it.paramType == parameter.paramType }
            val target = existing ?: ModelMerger.duplicateParameter(parameter, dst, groupMap).also { copy ->
                val group = dst.parameterGroupSet.get(copy.parentGroupGuid) ?: dst.rootParameterGroup
                prepareUndo += dst.handler.addParameterToGroup(group, copy)
                dst.setup()
            }
            // Shared and copied parameters are both mapped, so the later steps can look up every
            // template parameter.
            parameterMap[parameter.guid] = target.guid
        }

        // Parts need parameterMap, and the deformer merge needs both parameterMap and partGuidMap.
        // The order is therefore groups, parameters, parts, deformers.
        copyPartTree(src.rootPart, dst.rootPart, dst)
        dst.setup()

        deformerGuidMap.putAll(
            ModelMerger.mergeDeformerMap(src, dst, parameterMap, partGuidMap, { true }, prepareUndo)
        )
        refresh(dst)
    }

    private fun copyPartTree(sourcePart: CPartSource, targetPart: CPartSource, dst: CModelSource) {
        // The roots map onto each other, so the template's top parts go under the destination's
        // root.
        partGuidMap[sourcePart.guid] = targetPart.guid
        // Only child parts are copied here.
        for (child in sourcePart.children.filterIsInstance<CPartSource>()) {
            val copy = ModelMerger.duplicatePart(child, dst, parameterMap)
            // The copy's children are the ones added below, not the template's.
            copy.childGuids.clear()
            prepareUndo += targetPart.handler.addPartChild(copy)
            // Parents are added before their children, which lets finishParts reach children first
            // by going backwards.
            copiedParts.add(copy)
            dst.setup()
            copyPartTree(child, copy, dst)
        }
    }

    /** Rebuilds the destination's lookups after the art meshes were moved, and orders its parameters like the template's. */
    fun finishLookups() {
        val dst = destination.modelSource
        refresh(dst)
        // Lookups are rebuilt before sorting so the sorter sees the moved meshes, and again after.
        // No sort is recorded when the sorter cannot be made.
        ParameterSorter.createFromEditor(this)?.let { sorter ->
            record(sorter.createSortUndo())
        }
        refresh(dst)
    }

    /** Removes the parts copied from the template that got nothing to hold. */
    fun finishParts() {
        val dst = destination.modelSource
        // Inner parts first, so a part emptied by removing its children goes too.
        for (part in copiedParts.reversed()) {
            // A part that is no longer in the model is skipped.
            if (part.childGuids.isEmpty() && dst.getPartSource(part.guid) != null) {
                record(dst.handler.removeObjects(listOf(part), destination.model))
            }
        }
        refresh(dst)
    }

    /** Records [undo] in the application's group, or with the preparation before there is one. */
    private fun record(undo: ACUndoable) {
        (applyUndo ?: prepareUndo).plusAssign(undo)
    }

    private fun refresh(dst: CModelSource) {
        dst.setup()
        dst.updateModelInstances()
    }
}
