/*
 * Edits the parameters and parameter groups of the model shown in the pack's current view context.
 * It binds and removes keyforms, creates, inserts, duplicates and deletes parameters and groups,
 * sets values and checks keyform ranges. The model is looked up again on each access, so the
 * editor follows whichever view is current and keeps no model state of its own. Most edits follow
 * one order: get the edit mode, beginEdit to get a GroupUndo, add undoables and mutate, rebuild
 * parameter instances, then endEdit with a callback that refreshes views and calls the caller's
 * onRefresh and onChange hooks.
 */
package com.telvifen.cubism.view.palette.parameter.editor

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Model
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.interpolator.KeyformUtils
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.ExtendedInterpolationActions
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetConstraintEditDialog
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.param.group.CParameterGroupSet
import com.telvifen.cubism.doc.model.param.group.ICParameterGroupEntry
import com.telvifen.cubism.doc.model.param.group.name
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Base
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.ModelViewContext
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGroupEntryGuid
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.undo.isUnusable
import com.telvifen.util.NameUtils
import com.telvifen.util.UUOption
import com.telvifen.util.listOrNullIfEmpty
import com.telvifen.util.log.Log
import jp.lanlanex.ui.event.UiEvent

/**
 * Keeps only the pack and a group resolver; every model, set and edit mode is read from the pack
 * when a method runs.
 */
class ParameterEditor(val completePack: CECompletePack) {
    /**
     * Finds insert positions for insertParameter and unique folder names for createParameterGroup.
     */
    private val groupResolver = ParameterGroupResolver(completePack)

    /**
     * Read again on every access, so it changes with the active view and may be null.
     */
    private val viewContext: CEViewContext?
        get() = completePack.currentViewContext

    // Falls back to the first model found in the canvas scene graph
    private fun findModel(): CModel? {
        (viewContext as? ModelViewContext)?.model?.let { return it }
        // The scene graph search runs only when the context is not a ModelViewContext or has no
        // model; with no context at all the result is null.
        val vc = viewContext ?: return null
        return vc.sceneGraph.canvasEntity.traverseAll().firstOrNull { it is CModel } as? CModel
    }

    /**
     * Throws a NullPointerException when findModel finds nothing, so each public method that
     * reaches it needs a model in the current view.
     */
    private fun requireModel(): CModel = findModel()!!

    /**
     * Each getter resolves the model again, so two reads in one method can reach different models
     * if the view changes between them.
     */
    private val parameterSet: CParameterSet get() = requireModel().parameterSet
    private val parameterSourceSet: CParameterSourceSet get() = requireModel().source.parameterSourceSet
    private val rootParameterGroup: CParameterGroup get() = requireModel().source.rootParameterGroup
    private val parameterGroupSet: CParameterGroupSet get() = requireModel().source.parameterGroupSet

    /**
     * Returns false only when some target cannot take a key. Returns true when it binds, and also
     * when nothing is done: no model, null or empty targets, or a morph target source with an
     * unsupported target.
     */
    fun bindKeyforms(source: CParameterSource, sourcePair: Boolean, target: List<ACParameterControllableSource>?, undo: GroupUndo): Boolean {
        val keyValues = computeKeyValues(source, sourcePair)
        val model = findModel() ?: return true
        val targets = target?.let { listOrNullIfEmpty(it) } ?: return true

        // One target that cannot bind a morph target stops the whole call, so no target gets keys.
        if (source.isMorphTarget && targets.any { !MorphTargetUtils.instance.supportsBinding(it) }) {
            MorphTargetUtils.instance.showBindingUnsupported()
            return true
        }

        // Runs before the canAddKey checks in allKeysBound, the same order validateKeyValues uses.
        ParameterPaletteController.utils.beginKeyCheck()

        // Every target is checked before any is bound, so one failing target leaves all targets
        // unchanged.
        for (item in targets) {
            if (!allKeysBound(keyValues, item, source)) return false
        }

        // All targets are bound in one call that shares the caller's undo group.
        KeyformUtils.instance.bindKeys(targets, KeyformUtils.Binder(source, keyValues), model, undo)
        return true
    }

    /**
     * A null or empty list does nothing. Interpolation is updated once, after every target has
     * been cleared.
     */
    fun removeKeyforms(targets: List<ACParameterControllableSource>?, keySource: CParameterGuid, undo: GroupUndo) {
        if (targets == null || listOrNullIfEmpty(targets) == null) return
        for (target in targets) removeKeyformBinding(target, keySource, undo)
        ExtendedInterpolationActions.instance.update(targets, false)
    }

    /**
     * Clears both parameters of a pair on each target, then updates interpolation once for the
     * whole list.
     */
    fun removeKeyformPair(targets: List<ACParameterControllableSource>?, p1: CParameterGuid, p2: CParameterGuid, undo: GroupUndo) {
        if (targets == null || listOrNullIfEmpty(targets) == null) return
        for (target in targets) {
            removeKeyformBinding(target, p1, undo)
            removeKeyformBinding(target, p2, undo)
        }
        ExtendedInterpolationActions.instance.update(targets, false)
    }

    /**
     * The extended-interpolation binding is looked up and released before removeAllKey runs. Morph
     * target keys are then removed into the caller's undo group.
     */
    private fun removeKeyformBinding(target: ACParameterControllableSource, param: CParameterGuid, undo: GroupUndo) {
        target.keyformGridSource.findKeyformBinding(param)?.let { ExtendedInterpolationActions.instance.releaseBinding(it) }
        target.keyformGridSource.removeAllKey(parameterSet, param)
        MorphTargetUtils.instance.removeKeys(target, param, undo)
    }

    /**
     * Example: min -30 and max 30 give [-30, 0, 30] when sourcePair is true, or [-30, 30] when it
     * is false.
     */
    private fun computeKeyValues(source: CParameterSource, sourcePair: Boolean): List<Float> =
        if (sourcePair) listOf(source.minValue, (source.minValue + source.maxValue) / 2, source.maxValue)
        else listOf(source.minValue, source.maxValue)

    /**
     * Each value not yet keyed causes one canAddKey call with the same grid and guid. When every
     * value is already a key the list is empty and all() returns true.
     */
    private fun allKeysBound(values: List<Float>, target: ACParameterControllableSource, source: CParameterSource): Boolean =
        removeBoundKeys(values, target, source).all {
            ParameterPaletteController.utils.canAddKey(target.keyformGridSource, source.guid)
        }

    /**
     * Example: values [-30, 0, 30] and existing keys [-30, 30] leave [0]. With no binding the
     * values are returned unchanged.
     */
    private fun removeBoundKeys(values: List<Float>, target: ACParameterControllableSource, source: CParameterSource): List<Float> {
        val existing = target.keyformGridSource.findKeyformBinding(source.guid)?.keys
        return existing?.let { values - it.toTypedArray() } ?: values
    }

    /**
     * Needs a CModelingEditMode_Base, otherwise it only shows a message. Parameter values are
     * copied first. One SimpleUndo per parameter source and per group is added before onChange
     * mutates the hierarchy under the root group.
     */
    fun editAllParameters(onChange: (CParameterGroup) -> Unit, onRefresh: () -> Unit) {
        val modeUnit = completePack.currentViewContext?.currentEditMode as? CModelingEditMode_Base
        if (modeUnit == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }
        // Taken before the edit so the values can be written back after the instances are rebuilt.
        val params = requireModel().parameterSet.reflectCopy() as CParameterSet
        val undo = modeUnit.beginEdit(Messages.instance.translate("CUB3-0723"))
        for (ps in requireModel().source.parameterSourceSet) undo += SimpleUndo("Parameter", ps) as ACUndoable
        for (group in requireModel().source.parameterGroupSet) undo += SimpleUndo("ParameterGroup", group) as ACUndoable
        onChange(rootParameterGroup)
        refreshParameterInstances()
        // setValuesById runs after refreshParameters, so the rebuilt instances receive the values
        // from the snapshot.
        modeUnit.endEdit {
            refreshParameters()
            requireModel().parameterSet.setValuesById(params)
            onRefresh()
            EditorHost.instance.refresh()
        }
    }

    /**
     * Edit mode comes from the modeling view's document; without it the method logs and returns
     * false. Min and max are clamped to the allowed range, but the default is stored as given. The
     * type is changed only when isCmo3 is true.
     */
    fun createParameter(source: CParameterSource, name: String, pmin: Float, pmax: Float, pdefault: Float, pid: String, repeat: Boolean, isCmo3: Boolean, isArt: Boolean, onRefresh: () -> Unit): Boolean {
        val modeUnit = (completePack.currentViewContext as? CEViewContext_ModelingView)?.doc?.currentEditMode
        if (modeUnit == null) {
            Log.instance.write("newParam ok -> edit mode is null")
            return false
        }
        val undo = modeUnit.beginEdit(Messages.instance.translate("CUB3-0710"))
        undo += SimpleUndo(Messages.instance.translate("CUB3-0710"), source) as ACUndoable

        source.name = name
        source.minValue = clampToRange(pmin)
        source.maxValue = clampToRange(pmax)
        source.defaultValue = pdefault
        source.setId(CParameterId(pid))
        source.isRepeat = repeat
        if (isCmo3) {
            source.paramType = if (isArt) CParameterSource.Type.MORPH_TARGET else CParameterSource.Type.NORMAL
        }

        // The refresh is tied to undo and redo of this group; endEdit is called without a
        // callback.
        undo.addUndoRedoListener {
            refreshParameters()
            onRefresh()
            EditorHost.instance.refresh()
        }
        modeUnit.endEdit()
        return true
    }

    /**
     * A value above maxParameterValue() shows a message and returns that limit. A value below
     * minParameterValue() does the same with the lower limit. Other values pass through unchanged.
     */
    private fun clampToRange(value: Float): Float = when {
        value > ParameterPaletteController.utils.maxParameterValue() -> {
            UUOption.instance.showInformation(
                Messages.instance.translate("CUB3-1464") + "\n" + Messages.instance.translate("CUB3-1584"))
            ParameterPaletteController.utils.maxParameterValue()
        }
        value < ParameterPaletteController.utils.minParameterValue() -> {
            UUOption.instance.showInformation(
                Messages.instance.translate("CUB3-1463") + "\n" + Messages.instance.translate("CUB3-1584"))
            ParameterPaletteController.utils.minParameterValue()
        }
        else -> value
    }

    /**
     * The insert position is resolved before the edit-mode check. Values are kept both right after
     * adding and in the endEdit callback. onRefreshEx runs right after endEdit, separately from
     * the callback.
     */
    fun insertParameter(source: CParameterSource, entryGuid: CParameterGroupEntryGuid?, onRefresh: () -> Unit, onChange: (CParameterGuid) -> Unit, onRefreshEx: () -> Unit) {
        val (targetGroup, zeroBasedIndex) = groupResolver.findInsertPosition(entryGuid)
        val modeUnit = completePack.currentViewContext?.currentEditMode as? CModelingEditMode_Base
        if (modeUnit == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }
        val undo = modeUnit.beginEdit(Messages.instance.translate("CUB3-0730"))
        undo += requireModel().source.handler.addParameter(targetGroup, source, zeroBasedIndex)
        refreshValues()
        modeUnit.endEdit { evt ->
            refreshKeepingValues()
            onRefresh()
            // onChange runs when the event is null or not confirmed, the opposite of the condition
            // in finishDelete.
            if (evt == null || !evt.isConfirmed) onChange(source.guid)
            completePack.repaintCanvas()
            EditorHost.instance.refresh()
        }
        onRefreshEx()
    }

    /**
     * Every copy goes to the same zeroBasedIndex; callers pass one source at a time. Copies keep
     * the source's combined flag. With renaming enabled, a name is changed only when it is already
     * in currentNames.
     */
    private fun copyParameters(sources: List<CParameterSource>, targetGroup: CParameterGroup, zeroBasedIndex: Int,
                               undo: GroupUndo, currentNames: MutableSet<String>): List<CParameterSource> {
        val result = mutableListOf<CParameterSource>()
        for (src in sources) {
            val copy = ParameterPaletteController.utils.copyParameter(src)
            if (AppSetting.param.shouldRenameDuplicates()) {
                copy.name = uniqueName(copy.name, currentNames)
            }
            copy.combined = src.combined
            undo += requireModel().source.handler.addParameter(targetGroup, copy, zeroBasedIndex)
            result.add(copy)
        }
        return result
    }

    /**
     * Selected sources outside the given groups are copied next to their originals. Each group
     * gets a new sibling right after it in the root, filled with copies of its selected sources,
     * or with all of its sources in GroupChildOrder when none of them is selected. Returns the new
     * groups and every copied source.
     */
    fun duplicateParameters(groups: List<CParameterGroup>, selection: List<CParameterSource>, undo: GroupUndo): Pair<List<CParameterGroup>, List<CParameterSource>> {
        val orphans = selection.filter { it.parentGroup !in groups }
        val resultSources = CArrayList<CParameterSource>()
        // The name sets are built once and shared across all copies, so copies made in one call do
        // not receive the same generated name.
        val currentParamNames = parameterSourceSet.mapNotNull { it.name }.toMutableSet()
        val currentGroupNames = parameterGroupSet.mapNotNull { it.name }.toMutableSet()
        for (src in orphans) {
            val (target, zeroBased) = searchIndex(src)
            resultSources.addAll(copyParameters(listOf(src), target, zeroBased, undo, currentParamNames))
        }
        val resultGroups = CArrayList<CParameterGroup>()
        for (g in groups) {
            val name = if (AppSetting.param.shouldRenameDuplicates()) uniqueName(g.name, currentGroupNames) else g.name
            val newGroup = CParameterGroup(name = name, id = requireModel().source.handler.createId(CParameterGroupId(AppContext.factory.defaultParameterGroupId())) as CParameterGroupId)
            // Example: a group at root index 2 gets its copy at 3. A group that is not a direct
            // child of the root gives indexOf -1, so the copy goes to index 0.
            val zeroBased = rootParameterGroup.children.indexOf(g) + 1
            newGroup.labelColor.setColor(g.labelColor.labelType, g.labelColor.color)
            newGroup.isFolderIsOpened = true
            undo += requireModel().source.handler.addParameterGroup(rootParameterGroup, newGroup, zeroBased)
            resultGroups.add(newGroup)
            var children = selection.filter { it.parentGroup == g }
            if (children.isEmpty()) {
                children = parameterSourceSet.filter { it.parentGroup == g }.sortedWith(GroupChildOrder<CParameterSource>(g)).toList()
            }
            for (src in children) {
                // lastIndex + 1 equals the current child count, so each copy is appended and the
                // original order is kept.
                val childIndex = newGroup.children.lastIndex + 1
                resultSources.addAll(copyParameters(listOf(src), newGroup, childIndex, undo, currentParamNames))
            }
        }
        return Pair(resultGroups, resultSources)
    }

    /**
     * A null name gives an empty string. An unused name is returned as is and not added to the
     * set. Otherwise findUnusedName picks a name absent from the set, and that name is recorded.
     */
    private fun uniqueName(name: String?, currentNames: MutableSet<String>): String {
        if (name == null) return ""
        if (!currentNames.contains(name)) return name
        val unique = NameUtils.findUnusedName(name) { !currentNames.contains(it) }
        currentNames.add(unique)
        return unique
    }

    /**
     * Needs a CModelingEditMode_Main. The user confirms a message that may include a linked-model
     * warning, a physics warning and the entry list. Cancelling changes nothing. Parameters are
     * deleted before groups, all into one undo group.
     */
    fun deleteEntries(entries: List<ICParameterGroupEntry>, onRefresh: () -> Unit, onChange: (List<CParameterSource>, List<CParameterGroup>) -> Unit) {
        val modeUnit = completePack.currentViewContext?.currentEditMode as? CModelingEditMode_Main
        if (modeUnit == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }
        // Warn when the model is linked from a scene
        val linkedModel = completePack.allFileContents
            .flatMap { fc -> fc.fileContentDocs.filterIsInstance<CSceneDocument>() }
            .flatMap { scene -> scene.animation.resourceManager.allResourceRef.filterIsInstance<CResource_Linked_Model>() }
            .firstOrNull { it.loadedData == requireModel().source }
        val linkedMessage = if (linkedModel != null) Messages.instance.translate("CUB3-1282") + "\n" else ""
        // Every entry that is not a CParameterGroup must be a CParameterSource, as the cast
        // requires.
        val paramGuids = entries.filter { it !is CParameterGroup }.map { (it as CParameterSource).guid }
        // Warn when a deleted parameter is an input or output of a physics setting
        val physicsSources = (completePack.currentViewContext as? CEViewContext_ModelingView)?.model?.source?.physicsSettingsSourceSet?.sources
        // Matches each physics setting's input sources and output destinations against the guids
        // being deleted.
        val usedByPhysics = physicsSources != null && physicsSources.any { setting ->
            (setting.inputs.map { it.source } + setting.outputs.map { it.destination }).any { it in paramGuids }
        }
        val physicsMessage = if (usedByPhysics) Messages.instance.translate("CUB3-2741") + "\n" else ""
        // At most six entries are listed, joined by " ,". A null name gives empty text, and group
        // entries still get the group suffix.
        val confirmMessage = linkedMessage + physicsMessage + Messages.instance.translate("CUB3-0731",
            entries.joinToString(" ,", limit = 6) { entry ->
                var text = if (entry.name == null) "" else Messages.instance.translate("CUB3-0360") +
                    Messages.instance.translate("CUB3-2631") + entry.name + Messages.instance.translate("CUB3-2632")
                if (entry is CParameterGroup) text += Messages.instance.translate("CUB3-2633")
                text
            }) + "\n"
        if (!UUOption.instance.confirmYesCancel(confirmMessage, Messages.instance.translate("CORE-0023"))) return
        val undo = modeUnit.beginEdit(Messages.instance.translate("CUB3-0732"))
        val deletedParams = entries.filterIsInstance<CParameterSource>()
        for (src in deletedParams) {
            undo += requireModel().source.handler.deleteParameter(src.guid, requireModel().parameterSet, true) as ACUndoable
        }
        val deletedGroups = entries.filterIsInstance<CParameterGroup>()
        for (grp in deletedGroups) {
            // Each deleted group must have a parent group, because the deletion goes through the
            // parent's handler.
            val parentGroup = grp.parentGroup!!
            undo += parentGroup.handler.deleteGroup(grp, requireModel().parameterSet, true, true)
        }
        refreshParameterInstances()
        modeUnit.endEdit { evt -> finishDelete(evt, deletedParams, deletedGroups, onRefresh, onChange) }
    }

    /**
     * Reruns setup on the source and rebuilds the instances before notifying. onChange fires only
     * for a confirmed event.
     */
    private fun finishDelete(evt: UiEvent?, params: List<CParameterSource>, delGroups: List<CParameterGroup>, onRefresh: () -> Unit, onChange: (List<CParameterSource>, List<CParameterGroup>) -> Unit) {
        requireModel().source.setup()
        refreshParameters()
        onRefresh()
        if (evt != null && evt.isConfirmed) onChange(params, delGroups)
        EditorHost.instance.refresh()
    }

    /**
     * finishDelete gets empty lists here, so onChange receives no deleted items even when
     * parameters were removed.
     */
    fun deleteAllEmptyParameters(onRefresh: () -> Unit, onChange: (List<CParameterSource>, List<CParameterGroup>) -> Unit) {
        val modeUnit = completePack.currentViewContext?.currentEditMode as? CModelingEditMode_Main
        if (modeUnit == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        // The undo label is a fixed string, not a translated message.
        val undo = modeUnit.beginEdit("ParamModelEditor.deleteAllEmptyParameters")
        undo += requireModel().source.handler.deleteEmptyParameters(requireModel().parameterSet)
        refreshParameterInstances()
        modeUnit.endEdit { evt -> finishDelete(evt, emptyList(), emptyList(), onRefresh, onChange) }
    }

    fun deleteAllEmptyParameterGroups(onRefresh: () -> Unit, onChange: (List<CParameterSource>, List<CParameterGroup>) -> Unit) {
        val modeUnit = completePack.currentViewContext?.currentEditMode as? CModelingEditMode_Main
        if (modeUnit == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }

        // Same flow as deleteAllEmptyParameters, with the group cleanup on the handler.
        val undo = modeUnit.beginEdit("ParamModelEditor.deleteAllEmptyParameterGroups")
        undo += requireModel().source.handler.deleteEmptyParameterGroups(requireModel().parameterSet)
        refreshParameterInstances()
        modeUnit.endEdit { evt -> finishDelete(evt, emptyList(), emptyList(), onRefresh, onChange) }
    }

    /**
     * The folder opens only when sources are moved into it. It is added to the root at
     * zeroBasedIndex, then each source is moved in. The guid is read before endEdit so both
     * callbacks receive it.
     */
    fun createParameterGroup(zeroBasedIndex: Int, sources: List<CParameterSource>, onRefresh: () -> Unit, onChange: (CParameterGroupGuid) -> Unit, onRefreshEx: (CParameterGroupGuid) -> Unit) {
        val modeUnit = completePack.currentViewContext?.currentEditMode as? CModelingEditMode_Base
        if (modeUnit == null) {
            UUOption.instance.showInformation(Messages.instance.translate("CUB3-0722"))
            return
        }
        val name = groupResolver.uniqueGroupName("Folder ")
        val newGroup = CParameterGroup(name = name, id = requireModel().source.handler.createId(CParameterGroupId(AppContext.factory.defaultParameterGroupId())) as CParameterGroupId)
        newGroup.isFolderIsOpened = sources.isNotEmpty()
        val undo = modeUnit.beginEdit(Messages.instance.translate("CUB3-0730"))
        undo += requireModel().source.handler.addParameterGroup(rootParameterGroup, newGroup, zeroBasedIndex)
        val newGroupId = newGroup.guid
        for (ps in sources) undo += requireModel().source.handler.moveToGroup(newGroup, ps)
        refreshParameterInstances()
        modeUnit.endEdit { ev ->
            refreshParameters()
            onRefresh()
            // onChange fires only when isUnusable returns true for the event.
            if (isUnusable(ev)) onChange(newGroupId)
        }
        onRefreshEx(newGroupId)
    }

    /**
     * Returns ALL_NOTHING when no object binds the parameter, and ALL_MINMAX when both limits are
     * already keys. Otherwise the user is asked first. A missing limit gives CANCEL on refusal or
     * a failed key check, and otherwise gets a new key. Example: keys [-10, 0, 10] with pMin -10
     * and pMax 20 add only 20.
     */
    fun checkKeyformRange(pMin: Float, pMax: Float, src: String?, parameter: CParameterSource): KeyformCheckResult {
        val paramMap = requireModel().source
        var result = KeyformCheckResult.ALL_NOTHING
        // Only the first object bound to the parameter is checked
        for (target in paramMap.allObjects) {
            // Objects without a binding for the parameter are skipped, so the first bound object
            // decides the result.
            val bind = target.keyformGridSource.findKeyformBinding(parameter.guid) ?: continue
            val contMin = bind.keys.contains(pMin)
            val contMax = bind.keys.contains(pMax)
            if (contMin && contMax) {
                result = KeyformCheckResult.ALL_MINMAX
            } else {
                val warnText = String.format(Messages.instance.translate("CUB3-2060"), src)
                if (!UUOption.instance.confirmYesCancel(warnText)) {
                    result = KeyformCheckResult.CANCEL
                } else {
                    val newKeys = ArrayList<Float>()
                    if (!contMin) newKeys.add(pMin)
                    if (!contMax) newKeys.add(pMax)
                    result = validateKeyValues(newKeys, parameter, target)
                    if (result == KeyformCheckResult.OK) {
                        applyKeyformValues(newKeys, completePack, parameter, target)
                    }
                }
            }
            break
        }
        return result
    }

    /**
     * Only sources whose guid is both in the map and in parameterSet get a value; other entries in
     * the map are ignored.
     */
    fun applyParameterValues(valuesByGuid: Map<CParameterGuid, Float>) {
        for (source in parameterSourceSet.sources) {
            val paramGuid = source.guid
            if (!valuesByGuid.containsKey(paramGuid)) continue
            val newValue = (valuesByGuid[paramGuid]!!.toFloat())
            val dest = parameterSet[paramGuid] ?: continue
            dest.setValue(newValue)
        }
    }

    /**
     * Matches by id rather than guid and changes only the first match; setUpdated is called only
     * when a match is found.
     */
    fun setParameterValue(source: CParameterSource, newValue: Float) {
        for (param in parameterSet.getParameters()) {
            if (param.id != source.id) continue
            param.setValue(newValue)
            parameterSet.setUpdated()
            return
        }
    }

    /**
     * Rebuilds parameter instances through the keep-values variant, then refreshes the morph
     * target constraint dialog.
     */
    fun refreshKeepingValues() {
        requireModel().source.updateParamInstanceKeepValue()
        MorphTargetConstraintEditDialog.instance.refresh(completePack)
    }

    /**
     * Same as refreshKeepingValues but through updateParamInstance.
     */
    fun refreshParameters() {
        requireModel().source.updateParamInstance()
        MorphTargetConstraintEditDialog.instance.refresh(completePack)
    }

    fun refreshValues() {
        refreshKeepingValues()
    }

    fun refreshParameterInstances() {
        refreshParameters()
    }

    /**
     * Passes the factory's default parameter id through the handler's createId.
     */
    fun createParameterId(): CParameterId {
        return requireModel().source.handler.createId(CParameterId(AppContext.factory.defaultParameterId())) as CParameterId
    }

    fun verifySource() {
        requireModel().source.verify(true)
    }

    companion object {
        // Position right after the source, one further when the source is combined with the next
        private fun searchIndex(source: CParameterSource): Pair<CParameterGroup, Int> {
            val targetGroup = source.parentGroup
            val currentIndex = targetGroup.children.indexOf(source)
            var prevCombined = false
            if (currentIndex >= 1) {
                val prev = targetGroup.children[currentIndex - 1]
                if (prev is CParameterSource) prevCombined = prev.combined
            }
            // Insert index for the copy. If the source itself is combined with the next item, skip
            // one more slot so the copy lands after the pair rather than splitting it. A combined
            // predecessor already ends its pair at the source. Example: source at index 3 with a
            // combined predecessor gives 4, otherwise 4, or 5 if the source is combined.
            val zeroBased = if (prevCombined) currentIndex + 1
            else if (source.combined) currentIndex + 2
            else currentIndex + 1
            return Pair(targetGroup, zeroBased)
        }

        /**
         * isRepeat is forced off while keys are applied and restored after endEdit. Each value
         * gets its own grid-edit undo followed by a single-value apply.
         */
        private fun applyKeyformValues(list: ArrayList<Float>, pack: CECompletePack, parameter: CParameterSource, target: ACParameterControllableSource) {
            val wasRepeat = parameter.isRepeat
            parameter.isRepeat = false
            val modeUnit = pack.currentEditMode as? CModelingEditMode_Main ?: return
            val undo = modeUnit.beginEdit()
            ParameterPaletteController.utils.beginKeyCheck()
            for (value in list) {
                undo += target.handler.createUndo_forKeyformGridSourceEdit()
                KeyformUtils.instance.applyKeys(target, KeyformUtils.Applier(parameter.guid, listOf(value)))
            }
            // Rebuilds instances of the edit mode's current model and repaints after the edit
            // closes.
            modeUnit.endEdit {
                modeUnit.currentModel?.source?.updateModelInstances()
                pack.repaintCanvas()
            }
            parameter.isRepeat = wasRepeat
        }

        /**
         * Calls canAddKey once per value after beginKeyCheck; any refusal gives CANCEL. An empty
         * list gives OK.
         */
        private fun validateKeyValues(list: ArrayList<Float>, parameter: CParameterSource, target: ACParameterControllableSource): KeyformCheckResult {
            ParameterPaletteController.utils.beginKeyCheck()
            for (value in list) {
                if (!ParameterPaletteController.utils.canAddKey(target.keyformGridSource, parameter.guid)) {
                    return KeyformCheckResult.CANCEL
                }
            }
            return KeyformCheckResult.OK
        }

        /**
         * checkKeyformRange returns one of CANCEL, ALL_MINMAX, OK or ALL_NOTHING.
         */
        enum class KeyformCheckResult(private val value: Int) {
            OFF(-99),
            CANCEL(-1),
            ALL_MINMAX(0),
            OK(1),
            ALL_NOTHING(2),
            ON(99)
        }
    }
}
