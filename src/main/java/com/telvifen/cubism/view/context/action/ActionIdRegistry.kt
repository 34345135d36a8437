/*
 * Decides whether the selected model objects can be snapped to one parameter position, and
 * animates the model's parameters toward that position. canBlend either hands off to the form
 * animation helper or calls shouldSkipBlend. shouldSkipBlend uses collectBlendValues to read each
 * parameter's key value from the selected objects' nearest keyforms and morph targets. It then
 * reports a conflict, reports that the model is already there, or passes a current copy and a
 * target copy of the parameters to startBlend. DeformerFormHolder holds deformer forms and writes
 * them onto the deformers' current keyforms, children before parents.
 */
package com.telvifen.cubism.view.context.action

import app.text.Messages
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.formAnimation.FormAnimationHelper
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.ACDeformerForm
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.interpolator.KeyformOnGrid
import com.telvifen.cubism.doc.model.interpolator.ParameterKeySearchType
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetParameterUtils
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.type.CArrayList
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.Guid
import com.telvifen.undo.GroupUndo
import com.telvifen.util.blend.BlendAnimator
import com.telvifen.util.log.AppLogger

object ActionIdRegistry {
    val allowedTypes: List<Int> = listOf(2, 3)

    /**
     * The blend started by the last startBlend call, kept so that a later call can cancel it while
     * it is still running.
     */
    private var blendTask: BlendAnimator.BlendTask? = null
    /**
     * The target of that blend; a new request equal to it is ignored while that blend is
     * unfinished.
     */
    private var lastBlendedSet: CParameterSet? = null

    fun canBlend(lookup: ActionFormLookup): Boolean {
        val document = lookup.document
        // Blending is only considered in the main modeling edit mode; in any other mode this
        // returns false.
        val editMode = document.currentEditMode as? CModelingEditMode_Main ?: return false

        val currentInstance = document.modelSource.currentInstance
        val animationHandler = currentInstance?.formAnimationHandler

        // With form animation in modeling edit mode the decision is delegated entirely; otherwise
        // the selected guids are checked against the model's parameters.
        return if (animationHandler?.isModelingEditMode() == true) {
            FormAnimationHelper.canBlend(lookup)
        } else {
            shouldSkipBlend(lookup.model, editMode.selector.selectedGuids, lookup)
        }
    }

    /**
     * Returns true only when no blend is needed: every parameter already equals its single key
     * value, or the selection sits at a morph target. It returns false after showing a conflict
     * message and also after starting a blend. An empty selection gives an empty map, so both all
     * checks pass and it returns true.
     */
    private fun shouldSkipBlend(
        model: CModel,
        guids: Iterable<Guid>,
        context: ActionContext
    ): Boolean {
        val map = collectBlendValues(model.source, model.parameterSet, guids)
        // Every parameter must resolve to a single key value
        if (!map.values.all { it.size == 1 }) {
            // Example: two selected objects whose nearest keyforms put one parameter at 0 and 10
            // give [0.0, 10.0], so the user is told and nothing moves.
            context.showMessage(Messages.translate("CUB3-0526"))
            return false
        }

        // Each guid in the map is expected in the model's parameter set; the !! throws if one is
        // missing.
        val isSame = map.all { (guid, values) ->
            model.parameterSet.firstOrNull { it.guid == guid }!!.value == values[0]
        }
        if (isSame || isMorphCompatible(context, model)) {
            return true
        }

        // copy1 keeps the current values as the blend start and copy2 becomes the target, so the
        // live set changes only when the animation callback writes into it.
        val copy1 = model.parameterSet.copy() as CParameterSet
        val copy2 = model.parameterSet.copy() as CParameterSet

        for ((guid, values) in map) {
            val param = copy2.firstOrNull { it.guid == guid }
                ?: throw IllegalStateException("Not found : $guid")
            param.value = values[0]
        }

        startBlend(copy2, copy1, model, context)
        return false
    }

    fun startBlend(
        target: CParameterSet,
        source: CParameterSet,
        model: CModel,
        context: ActionContext
    ) {
        val task = blendTask
        // A running blend toward an equal target is left alone, so repeated calls don't restart
        // it; a running blend toward another target is cancelled first.
        if (task != null && !task.isFinished()) {
            if (lastBlendedSet == target) return
            BlendAnimator.cancel(task)
        }

        // Each step copies the blended values into the live parameter set and redraws the preview
        // and the view; the Boolean argument is ignored, so the final step is handled like any
        // other.
        blendTask = BlendAnimator.start(
            source,
            target,
            0.4f
        ) { blendable: IBlendable, _: Boolean ->
            model.parameterSet.copyFrom(blendable as ICopyable)
            context.refreshPreview()
            context.refreshView()
        }
        lastBlendedSet = target
    }

    /**
     * For each guid that resolves to an object, gathers the distinct values each parameter takes
     * at that object's nearest grid keyform and at its morph targets, and returns them sorted
     * ascending. Guids with no object are skipped, and morph target parameters missing from set or
     * without a morph value add nothing.
     */
    fun collectBlendValues(
        source: CModelSource,
        set: CParameterSet,
        guids: Iterable<Guid>
    ): Map<CParameterGuid, List<Float>> {
        // The HashSet collapses equal values, so objects that agree on a key yield one entry; for
        // example, two objects both at 10 give [10.0].
        val map = HashMap<CParameterGuid, HashSet<Float>>()

        val sources = guids.mapNotNull { source.getObject(it) }

        for (s in sources) {
            findNearestGrid(s.keyformGridSource, set).gridKey.parameterKeys.forEach { param ->
                map.getOrPut(param.parameterGuid) { HashSet() }
                    .add(param.value)
            }

            s.keyformMorphTargets
                .mapNotNull { it.parameterGuid }
                .distinct()
                .mapNotNull { guid -> set.get(guid) }
                .forEach { param ->
                    addParameterValue(s, map, param)
                }
        }

        val result = HashMap<CParameterGuid, List<Float>>(map.size)
        for ((k, v) in map) {
            result[k] = CArrayList(v).apply { sort() }
        }
        return result
    }

    fun findForm(source: KeyformGridSource, set: CParameterSet): ACForm {
        return resolveForm(source, set)
    }

    /**
     * Prefers the keyform of the morph target that matches the current parameters. A morph target
     * without a keyform is logged, and the nearest grid keyform is used instead.
     */
    fun resolveForm(source: KeyformGridSource, set: CParameterSet): ACForm {
        val target = MorphTargetUtils.findMorphTarget(source.owner, set)
        if (target != null) {
            val keyform = target.keyform
            if (keyform != null) {
                return keyform
            }
            AppLogger.warn("Invalid morph target detected: $target")
        }
        // Fall back to the nearest keyform on the parameter grid
        val grid = findNearestGrid(source, set)
        return source.owner.getKeyForm(grid.keyformKey)
    }

    private fun findNearestGrid(
        source: KeyformGridSource,
        set: CParameterSet
    ): KeyformOnGrid {
        // Expects the grid to yield a nearest keyform; a null result throws here.
        return source.findKeyform(set, ParameterKeySearchType.NEAREST)!!
    }

    /**
     * Returns false outside the main modeling edit mode; otherwise asks whether the selected
     * objects' sources are at a morph target for the current parameters.
     */
    private fun isMorphCompatible(context: ActionContext, model: CModel): Boolean {
        val editMode = context.editMode as? CModelingEditMode_Main ?: return false
        val selected = editMode.selector.getSelected()
        return MorphTargetUtils.isAtMorphTarget(
            selected.map { it.source },
            model.parameterSet
        )
    }

    private fun addParameterValue(
        source: ACParameterControllableSource,
        map: HashMap<CParameterGuid, HashSet<Float>>,
        parameter: CParameter
    ) {
        // When there is no value for this source and parameter, the map is left unchanged.
        val value = MorphTargetParameterUtils.getMorphTargetValue(source, parameter) ?: return
        map.getOrPut(parameter.guid) { HashSet() }.add(value)
    }

    /**
     * formIsOnCanvas marks forms given in canvas coordinates, which are converted into each
     * deformer's target deformer space before use. forms must be set before applyForms or
     * revertForms, which dereference it with !!.
     */
    class DeformerFormHolder(private val formIsOnCanvas: Boolean) {
        var forms: List<ACDeformerForm>? = null
        val formsByGuid = HashMap<Guid, ACDeformerForm>()

        fun applyForms(lookup: ActionFormLookup, undo: GroupUndo) {
            val model = lookup.model
            val warps = HashSet<CWarpDeformerSource>()
            // Forms are visited children first; a form whose deformer is not in the model is
            // skipped.
            collectDeformerForms(model.source, forms!!).forEach { form ->
                val deformer = model.getObject(form.source.guid) as? ACDeformer ?: return@forEach
                // Deformers attached to the root get the form unchanged; for the others, the
                // target deformer must exist and the conversion must succeed, or !! throws.
                val resolvedForm = if (formIsOnCanvas && deformer.source.targetDeformerGuid != CDeformerGuid.root()) {
                    val target = model.getDeformer(deformer.source.targetDeformerGuid)!!
                    form.transformCanvasToTargetDeformerLocal(target)!! as ACDeformerForm
                } else form

                // A deformer without a current keyform is left unchanged.
                deformer.currentKeyform?.let { current ->
                    RotationDeformerFactory.applyForm(lookup.model, current, resolvedForm, undo)
                }

                if (deformer is CWarpDeformer) warps.add(deformer.source)
            }

            // Warp sources are flagged once, after all forms have been written.
            warps.forEach { it.setUpdatedFlag() }
        }

        fun applyFormsDirect(lookup: ActionFormLookup) {
            // Nothing happens when no forms are held.
            val pending = forms ?: return
            DeformerFormActions.FormApplier.apply(lookup, pending, formIsOnCanvas)
        }

        /**
         * Runs the same steps as applyForms over the held forms, recording each write in undo.
         */
        fun revertForms(lookup: ActionFormLookup, undo: GroupUndo) {
            val model = lookup.model
            val warps = HashSet<CWarpDeformerSource>()
            for (form in collectDeformerForms(model.source, forms!!)) {
                val deformer = model.getObject(form.source.guid) as? ACDeformer ?: continue
                val resolvedForm = if (formIsOnCanvas && deformer.source.targetDeformerGuid != CDeformerGuid.root()) {
                    val target = model.getDeformer(deformer.source.targetDeformerGuid)!!
                    form.transformCanvasToTargetDeformerLocal(target)!! as ACDeformerForm
                } else form

                deformer.currentKeyform?.let { current ->
                    RotationDeformerFactory.applyForm(lookup.model, current, resolvedForm, undo)
                }

                if (deformer is CWarpDeformer) warps.add(deformer.source)
            }

            warps.forEach { it.setUpdatedFlag() }
        }

        private fun collectDeformerForms(
            source: CModelSource,
            list: List<ACDeformerForm>
        ): List<ACDeformerForm> {
            // Only forms reachable from the root through the deformer child relations are
            // returned; the rest are dropped.
            val relations = source.handler.getChildrenByDeformer()
            val formMap = list.associateBy { it.source.guid }
            val result = ArrayList<ACDeformerForm>(list.size)
            collectFormsRecursive(relations, formMap, result, CDeformerGuid.root())
            return result
        }

        companion object {
            // Children are added before their parent deformer
            private fun collectFormsRecursive(
                relations: Map<CDeformerGuid, List<ACParameterControllableSource>>,
                forms: Map<CDeformerGuid, ACDeformerForm>,
                result: ArrayList<ACDeformerForm>,
                targetGuid: CDeformerGuid
            ) {
                // Only children whose guid is a deformer guid are descended into; a form stored
                // under the root itself is added last.
                relations[targetGuid]?.mapNotNull { it.guid as? CDeformerGuid }?.forEach { childGuid ->
                    collectFormsRecursive(relations, forms, result, childGuid)
                }
                forms[targetGuid]?.let { result.add(it) }
            }
        }
    }
}
