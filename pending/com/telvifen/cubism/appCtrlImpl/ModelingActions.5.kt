package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.interpolator.KeyformUtils
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.util.ConstraintPasteDialog
import com.telvifen.cubism.doc.modeling.util.PasteTargetList
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.util.UUOption
import com.telvifen.util.toArrayList

class ModelingActions
{
    /**
     * Selects the deformers that have at most one keyform binding (none for rotation deformers) and at most three
     * mapped sources, none of which is a deformer or a drawable with more than one keyform binding.
     */
    fun selectTargetDeformers(ctrl: CEAppCtrl)
    {
        val viewContext = ctrl.getCompletePack().getCurrentViewContext() as? CEViewContext_ModelingView ?: return
        val doc = ctrl.getCompletePack().getCurrentDoc() as? CModelingDocument ?: return
        val em = doc.getCurrentEditMode() as? CModelingEditMode_Main ?: return

        if (ViewStateGate.check(ViewStateGate.getCurrent()))
        {
            return
        }

        val deformerNode2ParammeterNodesMap = doc.modelSource.handler.parameterSourcesByDeformer

        doc.modelSource.allDeformers
            .filter { node ->
                if (node.guid == CDeformerGuid.unsetGuid())
                {
                    return@filter false
                }

                if (node.keyformGridSource.keyformBindings.size >= 2)
                {
                    return@filter false
                }

                if (node is CRotationDeformerSource && node.keyformGridSource.keyformBindings.size >= 1)
                {
                    return@filter false
                }

                // A deformer with no entry in the map counts as having no mapped sources, so it
                // passes the remaining checks.
                val bindingNodes = deformerNode2ParammeterNodesMap[node.guid] ?: emptyList()

                if (3 < bindingNodes.size)
                {
                    return@filter false
                }

                bindingNodes.none { binding ->
                    if (binding is ACDeformerSource)
                    {
                        return@none true
                    }

                    if (binding is ACDrawableSource && binding.keyformGridSource.keyformBindings.size > 1)
                    {
                        return@none true
                    }

                    false
                }
            }
            .map { it.selection }
            .let { em.selector.replaceSelected(it) }
    }

    /**
     * Gives all selected parameter controllables the same morph target keys, blend weight constraints and
     * keyform grid keys.
     */
    fun applySameParameterConstraints2all(ctrl: CEAppCtrl)
    {
        // Prohibit operation in form animation view.
        if (ctrl.getCurrentViewContext() is CEViewContext_FormAnimationView)
        {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return
        }

        val viewContext = ctrl.getCompletePack().getCurrentViewContext() as? CEViewContext_ModelingView ?: return
        val doc = ctrl.getCompletePack().getCurrentDoc() as? CModelingDocument ?: return
        val editMode = doc.getCurrentEditMode() as? CModelingEditMode_Main ?: return
        val model = editMode.currentModel ?: return

        if (ViewStateGate.check(ViewStateGate.getCurrent()))
        {
            return
        }

        val sources = editMode.selector.selected.map { (it as ACParameterControllableSelection).source }

        val sourceToConstraints = sources.associateWith {
            it.keyformMorphTargetSet.blendWeightConstraintSet.constraints
        }

        // Morph target keys of all selected sources, per parameter.
        val parameterKeys = HashMap<CParameterSource, HashSet<Float>>()
        for (source in sources)
        {
            for (morphTarget in source.keyformMorphTargetSet.morphTargets)
            {
                val parameter = morphTarget.parameterSource ?: continue
                val keyValue = morphTarget.keyValue ?: continue

                parameterKeys.getOrPut(parameter) { HashSet() }.add(keyValue)
            }
        }


        val constraintTargetsToSources = ArrayList<ACParameterControllableSource>()
        val map = HashMap<Pair<CParameterGuid, CParameterGuid>, ArrayList<ACParameterControllableSource>>()
        for ((source, constraints) in sourceToConstraints)
        {
            for (constraint in constraints)
            {
                val key = Pair(constraint.morphTargetParameterGuid ?: continue, constraint.constraintParameterGuid ?: continue)
                map.getOrPut(key) { ArrayList() }.add(source)
            }
        }

        for (list in map.values)
        {
            // The same source is added once per constraint with this parameter pair, so duplicates
            // are collapsed before counting.
            val distinctList = list.toSet()
            // A pair is contested only when two or more distinct sources define constraints for
            // it; a pair used by a single source never triggers the dialog.
            if (distinctList.size >= 2)
            {
                constraintTargetsToSources.addAll(distinctList)
            }
        }

        val distinctTargetsToSources = constraintTargetsToSources.distinct()

        // Sources with no contested pair go first, so their constraints take priority over the
        // ones picked in the dialog.
        val constraintAppliedSources = sources.filter { distinctTargetsToSources.contains(it).not() }.toArrayList()

        // Ask the user which of distinctTargetsToSources to take the constraints from.
        if (distinctTargetsToSources.size >= 2)
        {
            val constraintsAppliedTargets = distinctTargetsToSources
                .sortedWith(ControllableSourceComparator(doc))
                .reversed()
                .mapNotNull { model.getObject(it.guid) }

            // Cancelling the dialog aborts the whole operation before any edit begins, so nothing
            // needs undoing.
            val selectGuids = ConstraintPasteDialog.showPasteDialog(PasteTargetList(constraintsAppliedTargets)) ?: return

            // Dialog results are mapped back through distinctTargetsToSources; guids not found
            // there are dropped.
            val selectedControllableSources = selectGuids.mapNotNull { guid -> distinctTargetsToSources.firstOrNull { it.guid == guid } }

            constraintAppliedSources.addAll(selectedControllableSources)
        }


        // Collect applied constraint info from constraintAppliedSources
        val constraintInfo = HashMap<Pair<CParameterGuid, CParameterGuid>, List<Pair<Float, Float>>>()
        for (source in constraintAppliedSources)
        {
            val constraints = sourceToConstraints[source] ?: continue

            val map = HashMap<Pair<CParameterGuid, CParameterGuid>, ArrayList<Pair<Float, Float>>>()

            for (constraint in constraints)
            {
                val key = Pair(constraint.morphTargetParameterGuid ?: continue, constraint.constraintParameterGuid ?: continue)
                map.getOrPut(key) { ArrayList() }.add(Pair(constraint.constraintParameterValue, constraint.blendWeight))
            }

            // The first source to define a parameter pair wins; later sources with the same pair
            // are ignored entirely, not merged value by value.
            for (entry in map)
            {
                if (constraintInfo.containsKey(entry.key))
                {
                    continue
                }

                constraintInfo[entry.key] = entry.value
            }
        }


        // Every change below is gathered into this undo item, which is closed by endEditDefault.
        val undoItem = editMode.beginEdit("Set Same Parameters")


        // Apply keyforms to all sources.
        for (source in sources)
        {
            // Keys are sorted so every source gets the same key order, e.g. keys {1.0, -1.0, 0.0}
            // become [-1.0, 0.0, 1.0].
            val keys = parameterKeys.entries.map { KeyformUtils.ParameterKeys(it.key, it.value.toList().sorted()) }
            KeyformUtils.applyKeyforms(source, keys, model, undoItem)
        }

        for (source in sources)
        {
            val set = source.keyformMorphTargetSet.blendWeightConstraintSet

            // The undo snapshot is taken before clear, so undo brings back the constraints each
            // source had before.
            undoItem += set.createUndo()

            // Existing constraints are replaced, not merged, so every source ends up with exactly
            // the collected constraint set.
            set.clear()

            for (entry in constraintInfo)
            {
                val parameter1 = entry.key.first
                val parameter2 = entry.key.second

                for (value in entry.value)
                {
                    // Each stored value is a (constraintParameterValue, blendWeight) pair, as
                    // built in the collection loop above.
                    set.tryAdd(parameter1, parameter2, value.first, value.second)
                }
            }
        }

        // Collect all grid keys.
        val allGridKeys = HashMap<CParameterSource, HashSet<Float>>()
        for (source in sources)
        {
            for (grid in source.keyformGridSource.keyformBindings)
            {
                // Grid keys are collected only after the morph target keys are applied above, so
                // they reflect the keyform state after that step.
                allGridKeys.getOrPut(grid.parameter) { HashSet() }.addAll(grid.keys)
            }
        }

        // Apply keyforms to all sources.
        for (source in sources)
        {
            // The undo snapshot is taken before the grid keyforms are applied, so the edit can be
            // rolled back.
            undoItem += source.handler.createUndo_forKeyformGridSourceEdit()

            val guid_keys = allGridKeys.entries.map { KeyformUtils.GuidKeys(it.key.guid, it.value.toList().sorted()) }
            KeyformUtils.applyGridKeyforms(source, guid_keys)
        }


        editMode.endEditDefault(deformerTreeModelsGetter = CompletePackRefresher(ctrl))
    }

}
