/*
 * Copies a source model's contents into a target model that shares its guid, and collects one undo
 * step per stage into the caller's GroupUndo. mergeModels runs the stages in a fixed order.
 * Parameter groups and parameters go first, then group tree order, physics, motion sync, parts,
 * deformers and art meshes, then deformer shapes and cleanup of unused groups. Each stage fills a
 * source-to-target guid map (groups, parameters, parts, deformers) that later stages feed into
 * CopyParam, so a later copy points at target objects. The target is re-set-up after most
 * additions so the next lookup sees them. Companion helpers copy single objects and build an
 * art-mesh-only model.
 */
package com.telvifen.cubism.doc.modeling.ui.template.merge

import com.telvifen.core.CopyParam
import com.telvifen.core.id.DefaultIdRegistry
import com.telvifen.core.id.IdManager
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncUIHelper
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.controller.CControllerExtension
import com.telvifen.cubism.doc.model.extension.deformerOriginalShape.DeformerOriginalShapeHandler
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.id.CPhysicsSettingId
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.CExtendedInterpolationExtension
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.data.SyncCubismParam
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsDialogUtil
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.type.CArrayList
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CParameterGroupEntryGuid
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPartGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.util.DebugUtil
import com.telvifen.util.insertOrAppend
import com.telvifen.util.log.AppLogger

/**
 * Merges the source model into the target model.
 */
class ModelMerger(sourceModel: CModelSource, targetModel: CModelSource) {
    /**
     * Both models are held for the merger's whole life; the target is changed in place and is also
     * what mergeModels returns.
     */
    private val sourceModel: CModelSource = sourceModel
    private val targetModel: CModelSource = targetModel

    /**
     * Seeded with the target root group guid; init then adds every child entry already in the
     * target tree, so buildGroupTreeMerge only sorts entries that the merge adds.
     */
    private val addedGroupEntries: MutableList<CParameterGroupEntryGuid> =
        CArrayList(listOf(targetModel.rootParameterGroup.guid))

    /** source group guid -> target group guid.*/
    private val groupGuidMap: HashMap<CParameterGroupGuid, CParameterGroupGuid> = HashMap()

    /** source parameter guid -> target parameter guid.*/
    private val parameterGuidMap: HashMap<CParameterGuid, CParameterGuid> = HashMap()

    /** source part guid-> target part guid.*/
    private val partGuidMap: HashMap<CPartGuid, CPartGuid> = HashMap()

    /** source deformer guid -> target deformer guid.*/
    private val deformerGuidMap: HashMap<CDeformerGuid, CDeformerGuid> = HashMap()

    /**
     * Runs at construction, so the set reflects the target before any merge stage adds groups or
     * parameters.
     */
    init {
        // The merger relies on both models having the same guid, since mergeArtMeshes and
        // findFirstArtMeshIndex look up source art mesh guids directly in the target.
        assert(sourceModel.guid == targetModel.guid)

        // collect the group entries already in the target
        targetModel.rootParameterGroup.traverseByPostOrder(fun(group: CParameterGroup) {
            // Post-order visits every group, so child guids at every depth are recorded, not only
            // those of the root.
            addedGroupEntries.addAll(group.childGuids)
        })
    }

    /**
     * The order is required: groups come before parameters so parameter copies can use
     * groupGuidMap. Parameters come before physics, motion sync, parts and deformers, which all
     * read parameterGuidMap. Parts come before deformers (partGuidMap), deformers before art
     * meshes, and deformer shapes are recorded once the art meshes are in place.
     */
    fun mergeModels(
        compoundUndo: GroupUndo,
        mergeTargetArtMeshGuids: List<CDrawableGuid>,
        template: TemplateMergeSetting
    ): CModelSource {
        // merge parameter groups
        compoundUndo += mergeParameterGroups(template.parameterGroupLabelColorMergeSetting)
        // merge parameters
        compoundUndo += mergeParameters(template.parameterIdMergeType)
        // merge group tree
        compoundUndo += mergeGroupTree()
        // merge physics settings
        compoundUndo += mergePhysicsSettings(template.physicsSettingsSourceNameMergeType)
        // merge motion sync settings
        compoundUndo += mergeMotionSyncSettings(template.motionSyncSettingSourceNameMergeType)
        // merge part tree
        compoundUndo += mergeParts(template.partLabelColorMergeSetting)
        // merge deformers
        compoundUndo += mergeDeformers(template.deformerLabelColorMergeSetting)
        // merge art meshes
        compoundUndo += mergeArtMeshes(mergeTargetArtMeshGuids, template.artMeshLabelColorMergeSetting)

        // restore deformer original shapes
        compoundUndo += restoreDeformerShapes()
        // remove merged groups that hold no parameters
        compoundUndo += attachGroups()

        // A last setup, verify and instance update so the returned target is consistent after the
        // final removals.
        refreshTarget()

        return targetModel
    }

    /**
     * Setup rebuilds the target's lookups from its current objects, so a stage that adds something
     * and then searches the target (by id or guid) must call this first.
     */
    private fun refreshTarget() {
        targetModel.setup()
        targetModel.verify(true)
        targetModel.updateModelInstances()
    }

    /**
     * Records each merged deformer's original shape with every parameter at its default, using a
     * throwaway instance that does not disturb the target's current one.
     */
    private fun restoreDeformerShapes(): ACUndoable {
        val compoundUndo = GroupUndo("set deformer original shape")

        // Despite the name, the instance is built from the target model, which now holds the
        // merged deformers.
        val sourceModelInstance = targetModel.createModelInstance()

        // reset parameter values to default
        sourceModelInstance.parameterSet.parameters.forEach { parameter ->
            parameter.value = parameter.source.defaultValue
        }
        // Reinitialising applies the default values just set, so the recorded shapes are the rest
        // pose.
        sourceModelInstance.reinitModelInstance()

        // Only deformers added by this merge are visited, looked up by their target guid; the
        // non-null assertion throws if a merged deformer has no object in the instance.
        deformerGuidMap.forEach { (_, targetGuid) ->
            val rotationDeformer = sourceModelInstance.getDeformer(targetGuid)!!
            // make original shape undo.
            DeformerOriginalShapeHandler.recordOriginalShape(
                rotationDeformer,
                compoundUndo,
                isDeformerCreated = true
            )
        }
        // Disposed once the shapes are recorded, since the instance only existed for this step.
        sourceModelInstance.dispose()

        return compoundUndo
    }

    /**
     * Called only after a name clash has been found: SKIP yields null, which callers treat as "do
     * not copy", and RENAME builds a new name lazily.
     */
    private fun resolveName(type: NameConflictAction, onRename: () -> String): String? {
        return when (type) {
            NameConflictAction.SKIP -> null
            NameConflictAction.RENAME -> onRename()
        }
    }

    /**
     * Merges all parameter groups of the source except the root group.
     */
    private fun mergeParameterGroups(labelColorMerge: LabelColorMerge): ACUndoable {
        // onAdded re-sets-up the target after each group, so the next group's id clash check sees
        // the groups already added.
        return mergeParameterGroupsInto(
            sourceModel,
            targetModel,
            groupGuidMap,
            onAdded = { refreshTarget() },
            includeGuid = { _ -> true },
            labelColorMerge = labelColorMerge
        )
    }

    /**
     * Removes merged parameter groups that no parameter of the target belongs to.
     */
    private fun attachGroups(): ACUndoable {
        // Set up first so allParameters and parameterGroupSet reflect every parameter merged so
        // far.
        refreshTarget()

        // removeParameterGroup needs a parameter set, so a temporary instance supplies one and is
        // disposed right after.
        val currentInstance = targetModel.createModelInstance()
        val undo = attachUnusedGroups(currentInstance)
        currentInstance.dispose()
        return undo
    }

    private fun attachUnusedGroups(currentInstance: CModel): ACUndoable {
        // detect merged groups without parameters
        val sourceGroupGuids = groupGuidMap.values.toList()
        val compoundUndo = GroupUndo()

        for (groupGuid in sourceGroupGuids) {
            // A group is kept if at least one target parameter names it as its parent group;
            // nested child groups are not counted.
            val hasParent = targetModel.allParameters.any { param -> param.parentGroupGuid == groupGuid }
            if (hasParent) {
                continue
            }
            // Skipped if the group no longer exists; removeGroupFromParent also does nothing for a
            // group without a parent.
            val group = targetModel.parameterGroupSet.get(groupGuid) ?: continue
            removeGroupFromParent(currentInstance, group, compoundUndo)
        }

        return compoundUndo
    }

    /**
     * Merges the group tree order of parameters and groups.
     */
    private fun mergeGroupTree(): ACUndoable? {
        // Null from the factory means there is nothing to sort, and no undo is produced for this
        // stage.
        val sorter = buildGroupTreeMerge() ?: return null
        return sorter.createSortUndo()
    }

    /**
     * Creates the sorter for entries that are not yet in the target group tree.
     */
    private fun buildGroupTreeMerge(): ParameterSorter? {
        // The filter passes only guids that were not in the target tree at construction, so
        // entries already there keep their order.
        return ParameterSorter.create(
            sourceModel,
            targetModel,
            parameterGuidMap,
            groupGuidMap
        ) { guid -> !addedGroupEntries.contains(guid) }
    }

    /**
     * Parameter merge.
     */
    private fun mergeParameters(idMergeType: TemplateIdMergeType): ACUndoable {
        // Each source parameter ends up mapped to some target parameter, either a new copy or an
        // existing one reused.
        val compoundUndo = GroupUndo("merge parameters")

        sourceModel.allParameters.forEach { sourceParam ->
            val targetParam = mergeParameter(sourceParam, idMergeType, compoundUndo)
            // The map records the reused or copied target guid; physics, motion sync, part,
            // deformer and art mesh copies all translate parameter guids through it.
            parameterGuidMap[sourceParam.guid] = targetParam.guid // add map
            // Needed per parameter, because the next mergeParameter searches allParameters by id
            // and must see the copy just added.
            refreshTarget()
        }

        return compoundUndo
    }

    /**
     * merge source param into Target.
     */
    private fun mergeParameter(
        sourceParam: CParameterSource,
        mergeType: TemplateIdMergeType,
        undo: GroupUndo
    ): CParameterSource {

        // Matching is by id string. With no match the copy keeps its original id; with a match the
        // merge type decides.
        val targetParam = targetModel.allParameters.firstOrNull { it.id == sourceParam.id }
            ?: return addParameterCopy(sourceParam, undo)

        // ADD always adds a copy under a new free id. OVERWRITE reuses the target parameter when
        // the types match, so source references are redirected to it, and otherwise adds a renamed
        // copy.
        return when (mergeType) {
            TemplateIdMergeType.ADD -> overwriteParameter(sourceParam, undo)

            TemplateIdMergeType.OVERWRITE -> {
                if (targetParam.paramType == sourceParam.paramType)
                    targetParam
                else
                    overwriteParameter(sourceParam, undo)
            }
        }
    }

    /**
     * Used only when no target parameter has the same id, so the copy keeps its id unchanged.
     */
    private fun addParameterCopy(sourceParam: CParameterSource, undo: GroupUndo): CParameterSource {
        val copyParam = duplicateParameter(sourceParam, targetModel, groupGuidMap)
        undo += addParameterToGroup(copyParam)
        return copyParam
    }

    private fun overwriteParameter(sourceParam: CParameterSource, undo: GroupUndo): CParameterSource {
        // Same as addParameterCopy except the id is made unique against the target first.
        val copyParam = uniqueParameterCopy(sourceParam)
        undo += addParameterToGroup(copyParam)
        return copyParam
    }

    private fun uniqueParameterCopy(sourceParam: CParameterSource): CParameterSource {
        val copyParam = duplicateParameter(sourceParam, targetModel, groupGuidMap)
        // Checked against the target before the copy is added, so a clash is with an existing
        // parameter; createFreeId then returns an id the registry does not hold.
        val nameExists = targetModel.allParameters.any { param -> param.id == copyParam.id }
        if (nameExists) {
            copyParam.id = targetModel.handler.createIdRegistry().createFreeId(copyParam.id) as CParameterId
        }
        return copyParam
    }

    private fun addParameterToGroup(sourceParam: CParameterSource): ACUndoable {
        // The copy's parent group guid is looked up in the target; if no such group exists the
        // parameter goes under the root group.
        val groupSource = targetModel.parameterGroupSet.get(sourceParam.parentGroupGuid)
            ?: targetModel.rootParameterGroup
        return targetModel.handler.addParameterToGroup(groupSource, sourceParam)
    }

    /**
     * Copies the physics settings of the source to the target.
     */
    private fun mergePhysicsSettings(nameMergeType: NameConflictAction): ACUndoable {
        // The undo is requested before any setting is added, ahead of the changes the loop makes.
        val undo = targetModel.handler.createPhysicsSettingsUndo()
        // Settings whose name clashes and whose conflict action is SKIP are not copied; the others
        // are added with a resolved name and a free id.
        sourceModel.allPhysicsSettings.forEach { sourcePhysics ->
            mergePhysicsSetting(sourcePhysics, nameMergeType)
        }

        // Selects the physics setting if none is selected.
        if (targetModel.physicsSettingsSourceSet.selectedPhysicsSetting == null) {
            // Only when the target had nothing selected: the first setting, which may be an
            // existing or a merged one, becomes selected; with no settings at all it stays null.
            targetModel.physicsSettingsSourceSet.selectedPhysicsSetting =
                targetModel.allPhysicsSettings.firstOrNull()?.guid
        }

        return undo
    }

    private fun mergePhysicsSetting(sourcePhysics: CPhysicsSettingsSource, nameMergeType: NameConflictAction) {
        // A null name means the clash was resolved as SKIP, so nothing is added for this setting.
        val name = resolvePhysicsName(sourcePhysics, nameMergeType)
            ?: return

        // Always resolved with ADD, so an id clash gives a fresh id rather than reaching the
        // OVERWRITE branch.
        val id = resolvePhysicsId(sourcePhysics, TemplateIdMergeType.ADD)

        // Inputs and outputs are rewritten to target parameter guids, and any that cannot be
        // mapped are dropped.
        val copy = duplicatePhysicsSetting(sourcePhysics, parameterGuidMap)
        copy.name = name
        copy.id = id
        targetModel.physicsSettingsSourceSet.add(copy)
    }

    private fun resolvePhysicsName(
        sourcePhysics: CPhysicsSettingsSource,
        nameMergeType: NameConflictAction
    ): String? {
        // Name matching is exact string equality against every setting now in the target,
        // including ones added earlier in this merge.
        val nameExists =
            targetModel.allPhysicsSettings.any { targetPhysics -> targetPhysics.name == sourcePhysics.name }
        if (!nameExists) {
            return sourcePhysics.name
        }

        return resolveName(nameMergeType) { uniquePhysicsName(sourcePhysics) }
    }

    private fun uniquePhysicsName(sourceName: CPhysicsSettingsSource): String {
        // The set is taken once per rename, so it includes settings already added by this merge.
        val allName = targetModel.allPhysicsSettings.map { p -> p.name }.toSet()
        return PhysicsDialogUtil.makeUniqueName(sourceName.name,
            { n -> allName.contains(n) })
    }

    /**
     * If the id is already in use in the target, a new id is created (ADD). OVERWRITE is not supported.
     */
    private fun resolvePhysicsId(
        sourceSetting: CPhysicsSettingsSource,
        idMergeType: TemplateIdMergeType
    ): CPhysicsSettingId {
        // Returns the source id unchanged when no target setting uses it; otherwise the merge type
        // decides.
        val sourceId = sourceSetting.id
        val idExists = targetModel.allPhysicsSettings.any { setting -> setting.id == sourceId }
        if (!idExists) {
            return sourceId
        }

        return when (idMergeType) {
            TemplateIdMergeType.ADD -> uniquePhysicsId(sourceId)

            TemplateIdMergeType.OVERWRITE -> {
                throw NotImplementedError("OVERWRITE is not implemented.")
            }
        }
    }

    /**
     * The registry holds the target's model ids and every physics setting id, so the result
     * collides with none of them.
     */
    private fun uniquePhysicsId(sourceId: CPhysicsSettingId): CPhysicsSettingId {
        return createPhysicsIdRegistry(targetModel).createFreeId(sourceId) as CPhysicsSettingId
    }

    private fun createPhysicsIdRegistry(sourceModel: CModelSource): IdManager {
        val idRegistry = DefaultIdRegistry()
        // The parameter is the target model when called from uniquePhysicsId; setupIdMap registers
        // its ids before the physics ids are added.
        sourceModel.setupIdMap(idRegistry) // set model parameters
        sourceModel.allPhysicsSettings.forEach { setting ->
            idRegistry.addExistingId(setting.id)
        }
        return idRegistry
    }


    private fun mergeMotionSyncSettings(nameMergeType: NameConflictAction): ACUndoable {
        // Taken before the loop, like the physics undo, so it is requested ahead of the settings
        // being loaded.
        val undo: ACUndoable = targetModel.handler.createMotionSyncSettingUndo()
        sourceModel.allMotionSyncSettings.forEach { sourceMotionSync ->
            mergeMotionSyncSetting(sourceMotionSync, nameMergeType)
        }
        return undo
    }

    private fun mergeMotionSyncSetting(sourceMotionSync: CMotionSyncSettingSource, nameMergeType: NameConflictAction) {
        // Null means the name clashed and SKIP was chosen.
        val name =
            resolveMotionSyncName(sourceMotionSync, nameMergeType)
        if (name == null) {
            return // skip setting
        }

        // The two lookups translate guids to id strings in each model, because motion sync
        // mappings are rewritten by parameter id rather than by guid.
        val sourceCopy =
            duplicateMotionSyncSetting(sourceMotionSync, parameterGuidMap,
                { guid -> sourceModel.parameterSourceSet.get(guid)?.id },
                { guid -> targetModel.parameterSourceSet.get(guid)?.id }
            )
        sourceCopy.name = name
        // Loaded into the target set with the resolved name; unlike physics, the setting's id is
        // not checked here.
        targetModel.motionSyncSettingSourceSet.loadItem(sourceCopy)
    }

    private fun resolveMotionSyncName(
        sourceMotionSync: CMotionSyncSettingSource,
        nameMergeType: NameConflictAction
    ): String? {
        // Exact name match against every current target setting.
        val exists =
            targetModel.allMotionSyncSettings.any { targetMotionSync -> targetMotionSync.name == sourceMotionSync.name }
        if (!exists) {
            return sourceMotionSync.name
        }

        return resolveName(nameMergeType) { uniqueMotionSyncName(sourceMotionSync) }
    }

    private fun uniqueMotionSyncName(sourceMotionSync: CMotionSyncSettingSource): String {
        val inputName = sourceMotionSync.name
        // Names are read on each call, so settings added earlier in this merge count as taken.
        val nameList = targetModel.allMotionSyncSettings.map { m -> m.name }
        if (nameList.isEmpty()) {
            return inputName
        }
        return MotionSyncUIHelper.makeUniqueName(nameList, inputName)
    }

    /**
     * Merges the part tree recursively.
     */
    private fun mergeParts(labelColorMerge: LabelColorMerge): ACUndoable {
        // Starts the recursion at both roots, so the source root part maps to the target root
        // part.
        val compoundUndo = GroupUndo("merge parts")

        // partGuidMap is filled during the recursion, before mergeDeformers needs it to find each
        // deformer's target part.
        mergePartTree(sourceModel.rootPart, targetModel.rootPart, compoundUndo, labelColorMerge)

        // Set up after all parts are added so deformers can be attached to them.
        refreshTarget()

        return compoundUndo
    }

    /**
     * Creates a copy of the source part under the target.
     */
    private fun mergePartTree(
        sourcePart: CPartSource,
        targetPart: CPartSource,
        compoundUndo: GroupUndo,
        labelColorMerge: LabelColorMerge
    ) {
        // Recorded before the children are processed, so every visited source part, the root
        // included, has a target counterpart.
        partGuidMap[sourcePart.guid] = targetPart.guid

        val childParts: List<CPartSource> = sourcePart.children.filterIsInstance<CPartSource>()
        // Only child parts that have children of their own are copied; an empty source part
        // creates no target part.
        val boxParts = childParts.filter { part -> part.children.isNotEmpty() }
        // New parts go before the first source art mesh already in this target part. For example,
        // with matching meshes at indices 3 and 5, the first copy goes in at 3 and the next at 4,
        // so copies stay ahead of the meshes in order.
        var firstArtMeshIndex = findFirstArtMeshIndex(targetPart)
        for (childPart in boxParts) {
            val copiedPartSource: CPartSource = copyPartForMerge(childPart)
            labelColorMerge.resolve(childPart.labelColor)?.let { color ->
                copiedPartSource.labelColor.reflectCopy(color)
            }
            compoundUndo += targetPart.handler.addPartChild(copiedPartSource, firstArtMeshIndex)
            // The index advances only when it is valid, so -1 (no matching mesh) is passed
            // unchanged for every child.
            if (firstArtMeshIndex >= 0) firstArtMeshIndex++

            refreshTarget()

            // Recurses with the new copy as target, so nested source parts become nested target
            // parts and their guids join the map.
            mergePartTree(childPart, copiedPartSource, compoundUndo, labelColorMerge)
        }
    }

    private fun findFirstArtMeshIndex(targetPart: CPartSource): Int {
        // Source art mesh guids are looked up in the target part, which relies on the two models
        // sharing guids; indexOf gives -1 for a mesh not in this part.
        val artMeshIndexOfInTargetPart =
            sourceModel.allArtMeshes.map { sourceArtMesh -> targetPart.indexOf(sourceArtMesh.guid) }
        // The smallest valid index, or -1 when none of the source art meshes is a child of this
        // part.
        return artMeshIndexOfInTargetPart.filter { index -> index != -1 }.minOrNull() ?: -1
    }

    /**
     * Copies a part for the target and renames its id if it is already used there.
     */
    private fun copyPartForMerge(part: CPartSource): CPartSource {
        // Parameter references in the copy are translated through parameterGuidMap while copying.
        val copyPart = duplicatePart(part, targetModel, parameterGuidMap)
        val existIdInTarget = targetModel.allParts.any { targetPart -> targetPart.id == copyPart.id }
        if (existIdInTarget) {
            copyPart.id = targetModel.handler.createIdRegistry().createFreeId(copyPart.id) as CPartId
        }
        return copyPart
    }

    private fun mergeDeformers(labelColorMerge: LabelColorMerge): ACUndoable {
        // The helper returns source-to-target deformer guid pairs, which restoreDeformerShapes and
        // mergeArtMeshes use later.
        val undo = GroupUndo("merge deformers")
        val map = mergeDeformerMap(
            sourceModel,
            targetModel,
            parameterGuidMap,
            partGuidMap,
            { true },
            undo,
            labelColorMerge
        )
        deformerGuidMap.putAll(map)

        // Set up so the new deformers are found by guid when art meshes are copied under them.
        refreshTarget()

        return undo
    }

    private fun mergeArtMeshes(mergeTargetArtMeshGuids: List<CDrawableGuid>, labelColorMerge: LabelColorMerge): ACUndoable {
        val compoundUndo = GroupUndo("merge art meshes")
        // The copied-values map is filled before copying, so references in each art mesh copy
        // point at the target model and at the merged parameters, parts and deformers.
        val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE)
        val param = copyParam.getCopiedValues()!!
        param[sourceModel] = targetModel
        param.putAll(parameterGuidMap) // prepare all parameter map.
        param.putAll(partGuidMap) // prepare all part map.
        param.putAll(deformerGuidMap) // prepare all deformer map.

        // merge model's art-mesh
        val sourceArtMeshList =
            sourceModel.allArtMeshes.filter { sourceArtMesh -> !mergeTargetArtMeshGuids.contains(sourceArtMesh.guid) }
        copyParam.runWithPostProcess {
            for (sourceArtMesh in sourceArtMeshList) {
                sourceArtMesh.deepCopy(copyParam)
            }
        }

        // Maps each replaced target mesh guid to the guid of its copy, for remapping controller
        // extensions after the loop.
        val artMeshGuidMap: HashMap<CDrawableGuid, CDrawableGuid> = HashMap()
        for (sourceArtMesh in sourceArtMeshList) {
            // The lookup uses the source guid, since both models share guids; a missing mesh is
            // skipped and is logged only in developer mode.
            val targetArtMesh = targetModel.getArtMeshSource(sourceArtMesh.guid)
            if (targetArtMesh == null) {
                if (DebugUtil.isDeveloperMode()) {
                    AppLogger.error("target art mesh not found: " + sourceArtMesh.guid)
                }
                continue
            }
            // The copy is read back from the copy map, keyed by the source mesh.
            val sourceCopyArtMesh = param[sourceArtMesh]!! as CArtMeshSource

            // This resolve takes the target's current color as well, unlike the one-argument form
            // used for parts and deformers.
            labelColorMerge.resolve(sourceArtMesh.labelColor, targetArtMesh.labelColor)?.let { color ->
                sourceCopyArtMesh.labelColor.reflectCopy(color)
            }

            artMeshGuidMap[targetArtMesh.guid] = sourceCopyArtMesh.guid

            // remove the original art mesh from the target model
            compoundUndo += targetModel.handler.removeObjects(listOf(targetArtMesh), null)
            // A copy without a parent guid goes under the root part.
            val aliasHandlerUpdateParent = sourceCopyArtMesh.parentGuid ?: CPartGuid.rootGuid()
            val part: CPartSource = targetModel.getPartSource(aliasHandlerUpdateParent)!!
            compoundUndo += part.handler.addPartChild(sourceCopyArtMesh)

            // point aliases that referred to the replaced art mesh at the copy
            for (targetAlias in targetModel.allAliases) {
                // Each alias gets at most one basic-setting undo, created before the first change,
                // even when both its reference and its clip list change.
                var aliasUndo: ACUndoable? = null
                if (targetAlias.referenceObjectGuid == targetArtMesh.guid) {
                    aliasUndo = targetAlias.handler.createUndo_forBasicSetting()
                    targetAlias.referenceObjectGuid = sourceCopyArtMesh.guid
                }

                // Only the first occurrence of the old guid in the clip list is replaced.
                val index = targetAlias.clipGuidList.indexOf(targetArtMesh.guid)
                if (index >= 0) {
                    aliasUndo = aliasUndo ?: targetAlias.handler.createUndo_forBasicSetting()
                    targetAlias.clipGuidList[index] = sourceCopyArtMesh.guid
                }
                if (aliasUndo != null) {
                    compoundUndo += aliasUndo
                }
            }

            // update clip references of all parts
            for (targetPart in targetModel.allParts) {
                // Same first-occurrence replacement for each part's clip list, with an undo
                // created before the change.
                val index = targetPart.clipGuidList.indexOf(targetArtMesh.guid)
                if (index >= 0) {
                    compoundUndo += targetPart.handler.createUndo_forBasicSetting()
                    targetPart.clipGuidList[index] = sourceCopyArtMesh.guid
                }
            }
        }

        // point controller extensions that referred to replaced art meshes at the copies
        compoundUndo += remapControllerExtensions(artMeshGuidMap)

        refreshTarget()

        return compoundUndo
    }

    /**
     * Any controller extension on a target art mesh that lists a replaced mesh as a sub art mesh
     * gets the copy's guid instead, at the same position.
     */
    private fun remapControllerExtensions(artMeshGuidMap: Map<CDrawableGuid, CDrawableGuid>): ACUndoable {
        val compoundUndo = GroupUndo()

        // Set up so allArtMeshes includes the copies just added and excludes the removed meshes.
        refreshTarget()

        val modifiedControllerList =
            targetModel.allArtMeshes.flatMap { artMesh -> artMesh.extensions }.filterIsInstance<CControllerExtension>()
        modifiedControllerList.forEach { controller ->
            compoundUndo += controller.handler.createUndo()
            // Iterates over a snapshot, because the loop inserts into and removes from the live
            // list.
            val subArtMesh = controller.subArtMeshGuids.toList() // kotlinでコピーを取得
            subArtMesh.forEach { srcArtMeshGuid ->
                val dstArtMeshGuid = artMeshGuidMap[srcArtMeshGuid] ?: return@forEach
                // Insert then remove keeps the position. For example, [a, b, c] with b mapped to
                // d: insert at 1 gives [a, d, b, c], and removing b gives [a, d, c].
                val index = controller.subArtMeshGuids.indexOf(srcArtMeshGuid)
                controller.subArtMeshGuids.insertOrAppend(dstArtMeshGuid, index)
                controller.subArtMeshGuids.remove(srcArtMeshGuid)
                controller.resetTopologyObservers()
                controller.setNeedBind(true)
            }
        }

        // rebind the controllers on a temporary model instance
        val currentInstance = targetModel.createModelInstance()
        // The target's current instance is swapped for a fresh one during rebinding and put back
        // afterwards, so the instance the caller sees does not change.
        val beforeInstance = targetModel.currentInstance
        targetModel.currentInstance = currentInstance
        modifiedControllerList.forEach { controller -> controller.rebindIfDirty(currentInstance) }
        currentInstance.dispose()
        targetModel.currentInstance = beforeInstance
        return compoundUndo
    }

    companion object {

        /** The id registry holding every id of [source], for new ids that do not collide with them. */
        fun idMapFor(source: CModelSource): IdManager =
            DefaultIdRegistry().also { source.setupIdMap(it) }

        /**
         * Creates a copy of the model that keeps only the given art meshes, bound to their current keyforms
         * and placed directly under the root part.
         */
        fun createArtMeshOnlyModel(source: CModelSource, keepArtMeshGuids: List<CDrawableGuid>): CModelSource {
            // BACKUP mode copies the whole model, and the non-null assertion fails if the copy
            // yields nothing.
            val copyParam = CopyParam(CopyParam.CopyMode.BACKUP)
            val model = copyParam.runWithPostProcess {
                source.deepCopy(copyParam)
            }!!
            model.setup()
            val modelInstance = model.createModelInstance()
            // Updating appearance fills each object's current keyform, which bindGridKeyform reads
            // before deformers and parameters are removed.
            ModelUpdater.updateAppearance(modelInstance, ModelingSelectionState(null), null)

            // Removing unwanted meshes first means the loop below touches only the kept ones.
            removeArtMeshes(model, model.allArtMeshes.filter { artMesh -> !keepArtMeshGuids.contains(artMesh.guid) })
            for (artMesh in model.allArtMeshes) {
                // The keyform is bound before the mesh is detached from its deformer, while the
                // instance still holds the mesh's current state.
                bindGridKeyform(artMesh, modelInstance)
                DeformerCommands.setParentDeformer(modelInstance, artMesh, CDeformerGuid.rootGuid(), null, false)
                model.rootPart.handler.addPartChild(artMesh)
            }
            model.setup()
            // Art paths and affecters are all removed, with a setup before and after so the
            // removal works on current lookups.
            cleanArtPathsAndAffecters(model)
            model.setup()
            // All deformers are removed once no kept mesh is parented to one; the instance is then
            // reinitialised without them.
            model.handler.removeObjects(model.allDeformers, modelInstance)
            modelInstance.reinitModelInstance()
            model.setup()
            // Every part except the root goes, since each kept mesh was moved under the root part
            // above.
            model.handler.removeObjects(
                model.allParts.filter { part -> part.guid != CPartGuid.rootGuid() },
                modelInstance
            )
            model.setup()
            // A snapshot is iterated, because removeParameter changes the source set.
            for (parameter in model.parameterSourceSet.sources.toList()) {
                model.handler.removeParameter(parameter.guid, modelInstance.parameterSet, false)
            }
            // Non-root groups are removed with no undo collected; groups without a parent are
            // skipped by removeGroupFromParent.
            model.parameterGroupSet.groups
                .filter { group -> group.guid != CParameterGroupGuid.rootGuid() }
                .forEach { group -> removeGroupFromParent(modelInstance, group, null) }
            model.setup()
            model.verify(true)
            // The temporary instance is detached from the returned model, leaving it with no
            // instance of its own.
            model.modelInstances.remove(modelInstance)
            return model
        }

        /**
         * Removes the specified ART-Mesh from the Target.
         */
        private fun removeArtMeshes(target: CModelSource, sourceArtMeshes: List<CArtMeshSource>) {
            // An empty list returns early, so removeObjects is only called with meshes to remove.
            if (sourceArtMeshes.isEmpty()) {
                return
            }

            target.handler.removeObjects(
                sourceArtMeshes,
                null
            )
        }


        /**
         * Removes the CArtPath and the CAffector
         */
        fun cleanArtPathsAndAffecters(target: CModelSource) {
            // Art paths and affecters are combined so a single removeObjects call handles both.
            val artPathAndAffecters = target.allArtPaths + target.allAffecters
            if (artPathAndAffecters.isEmpty()) {
                return
            }

            target.handler.removeObjects(
                artPathAndAffecters,
                null
            )
        }

        /**
         * Reduces the object to a single keyform with no parameter bindings, so its shape no
         * longer varies with parameters.
         */
        private fun bindGridKeyform(importTarget: ACParameterControllableSource, modelInstance: CModel) {
            // keep the current grid keyform, or the first one
            val bindKeyform = modelInstance.getObject(importTarget.guid)?.currentKeyform
                ?: importTarget.keyforms.first()

            // erase all data
            importTarget.keyformMorphTargetSet.getMorphTargets()
                .mapNotNull { morphTarget -> morphTarget.parameterGuid }
                .distinct()
                .forEach { paramGuid ->
                    MorphTargetUtils.removeMorphTarget(importTarget, paramGuid)
                }
            importTarget.keyforms.clear()

            // reconstruct
            importTarget.addKeyform(bindKeyform)
            val gridSource = KeyformGridSource(importTarget)
            // An empty parameter list with one keyform guid builds a grid holding only the bound
            // keyform.
            gridSource.importCubism21(
                modelInstance.source,
                emptyList(),
                listOf(bindKeyform.guid)
            )
            importTarget.keyformGridSource = gridSource
            // Only the first extended interpolation extension found is removed.
            val extendInterpolation = importTarget.extensions
                .firstOrNull { ext -> ext is CExtendedInterpolationExtension }
            if (extendInterpolation != null) {
                importTarget.removeExtension(extendInterpolation)
            }
        }

        fun removeGroupFromParent(
            modelInstance: CModel,
            group: CParameterGroup,
            compoundUndo: GroupUndo?
        ) {
            // A group without a parent, such as the root, is left in place.
            val parentGroup = group.parentGroup ?: return
            // The undo is collected only when a GroupUndo is passed; createArtMeshOnlyModel passes
            // null.
            val undo = parentGroup.handler.removeParameterGroup(
                group,
                modelInstance.parameterSet,
                false,
                false
            )
            if (compoundUndo != null) {
                compoundUndo += undo
            }
        }

        /**
         * Every non-root source group accepted by includeGuid is copied and attached directly
         * under the target root group, so the tree is flat at first and nesting is fixed later by
         * the group tree merge.
         */
        fun mergeParameterGroupsInto(
            sourceModel: CModelSource,
            targetModel: CModelSource,
            groupGuidMap: HashMap<CParameterGroupGuid, CParameterGroupGuid>,
            onAdded: () -> Unit,
            includeGuid: (CParameterGroupGuid) -> Boolean,
            labelColorMerge: LabelColorMerge? = null
        ): ACUndoable {
            val compoundUndo = GroupUndo("merge parameter groups")

            sourceModel.parameterGroupSet.groups
                .filter { group -> group.guid != CParameterGroupGuid.rootGuid() }
                .filter { group -> includeGuid(group.guid) }
                .forEach { sourceGroup ->
                    val resultGroup = duplicateGroupFor(sourceGroup, targetModel)
                    // On an id clash with any target group, a free id is taken from a registry
                    // built from the target.
                    val existIdInTarget = targetModel.parameterGroupSet.groups
                        .any { targetGroup -> targetGroup.id == resultGroup.id }
                    if (existIdInTarget) {
                        resultGroup.id = targetModel.handler.createIdRegistry().createFreeId(resultGroup.id) as CParameterGroupId
                    }

                    labelColorMerge?.resolve(sourceGroup.labelColor)?.let { color ->
                        resultGroup.labelColor.reflectCopy(color)
                    }

                    // copy ParameterGroup
                    compoundUndo += targetModel.handler.addParameterGroupToGroup(targetModel.rootParameterGroup, resultGroup)

                    // updates the group
                    groupGuidMap[sourceGroup.guid] = resultGroup.guid

                    // Runs after each group, so the next group's clash check sees this one.
                    onAdded()
                }

            return compoundUndo
        }

        /**
         * The copy map sends the source model to the target, so the copy refers to the target
         * model.
         */
        private fun duplicateGroupFor(group: CParameterGroup, targetSource: CModelSource): CParameterGroup {
            val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE)
            copyParam.getCopiedValues()!![group.modelSource] = targetSource
            val resultGroup = copyParam.runWithPostProcess {
                group.deepCopy(copyParam)
            }!!
            // The copy is cleared, then set up against the target model.
            resultGroup.clear()
            resultGroup.setup(targetSource)
            return resultGroup
        }

        /**
         * Creates a clone of the parameter.
         */
        fun duplicateParameter(
            paramSource: CParameterSource,
            targetModelSource: CModelSource,
            parameterGroupGuidMap: Map<CParameterGroupGuid, CParameterGroupGuid>
        ): CParameterSource {
            // Mapping the source model to the target and adding group pairs means the copied
            // parameter refers to the target model and to the merged group.
            val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE)
            val copiedValues = copyParam.getCopiedValues()!!
            copiedValues[paramSource.modelSource] = targetModelSource
            copiedValues.putAll(parameterGroupGuidMap)

            val resultParam = copyParam.runWithPostProcess {
                paramSource.deepCopy(copyParam)
            }!!
            resultParam.setup(targetModelSource)
            return resultParam
        }

        /**
         * The copy map holds only parameter guid pairs before copying, and any entries the copy
         * adds are kept.
         */
        fun duplicatePhysicsSetting(
            sourceSetting: CPhysicsSettingsSource,
            parameterGuidMap: Map<CParameterGuid, CParameterGuid>
        ): CPhysicsSettingsSource {
            // ---- clone ----
            val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE)
            val copiedValues = copyParam.getCopiedValues()!!
            copiedValues.putAll(parameterGuidMap)

            val copySetting = copyParam.runWithPostProcess {
                sourceSetting.deepCopy(copyParam)
            }!!

            // erase no-mapping inputs and outputs
            // inputs
            for (input in copySetting.inputs.toList()) {
                // An input whose source has no parameter guid entry in the copy map is removed;
                // otherwise it is pointed at the mapped guid. The list is copied first because
                // items are removed while iterating.
                val parameter = copiedValues[input.source] as? CParameterGuid
                if (parameter == null) {
                    copySetting.inputs.remove(input)
                    continue
                }
                input.source = parameter
            }
            // outputs
            for (output in copySetting.outputs.toList()) {
                // Outputs follow the same rule: an unmapped destination removes the output, and a
                // mapped one is rewritten.
                val parameter = copiedValues[output.destination] as? CParameterGuid
                if (parameter == null) {
                    copySetting.outputs.remove(output)
                    continue
                }
                output.destination = parameter
            }
            return copySetting
        }

        /**
         * Works on parameter id strings: the mapping is rewritten from source ids to the target
         * ids of the merged parameters.
         */
        fun duplicateMotionSyncSetting(
            srcSetting: CMotionSyncSettingSource,
            parameterGuidMap: Map<CParameterGuid, CParameterGuid>,
            sourceGuidToId: (CParameterGuid) -> CParameterId?,
            targetGuidToId: (CParameterGuid) -> CParameterId?
        ): CMotionSyncSettingSource {
            // rewrite mapping parameter
            val sortedIdMap = remapSyncParams(srcSetting.mapping.cubismParameters, parameterGuidMap,
                sourceGuidToId,
                targetGuidToId
            )

            // reassign mapping param to dst
            val dstSetting: CMotionSyncSettingSource =
                srcSetting.createCopy() as CMotionSyncSettingSource
            // Replacements are applied one by one, in the order remapSyncParams returns.
            sortedIdMap.forEach { idMap ->
                dstSetting.replaceParameterId(idMap.first, idMap.second)
            }
            return dstSetting
        }

        /**
         * Turns guid pairs into id pairs, keeps only ids used by the setting's sync params, and
         * orders them against that list.
         */
        private fun remapSyncParams(
            srcSyncParamList: List<SyncCubismParam>,
            souTagParamMap: Map<CParameterGuid, CParameterGuid>,
            sourceGuidToId: (CParameterGuid) -> CParameterId?,
            targetGuidToId: (CParameterGuid) -> CParameterId?
        ): List<Pair<CParameterId, CParameterId>> {
            // rewrite to model id
            val cubismParamIdMap: MutableMap<CParameterId, CParameterId> =
                souTagParamMap.mapNotNull { entry: Map.Entry<CParameterGuid, CParameterGuid> ->
                    val src = sourceGuidToId(entry.key) ?: return@mapNotNull null
                    // A pair is dropped when either guid has no parameter in its model, so
                    // unresolved ids are never replaced.
                    val dst = targetGuidToId(entry.value) ?: return@mapNotNull null
                    Pair(src, dst)
                }.toMap(HashMap())

            // An empty result means no replacement is needed, and the setting is copied unchanged.
            if (cubismParamIdMap.isEmpty()) {
                return emptyList()
            }

            // extract available parameters
            val availMap: List<Pair<CParameterId, CParameterId>> = cubismParamIdMap.toList()
                .filter { entry: Pair<CParameterId, CParameterId> ->
                    srcSyncParamList.any { map ->
                        map.parameterId == entry.first.idString
                    }
                }

            // Pairs whose source id string matches no sync param are dropped, so each remaining
            // pair refers to a parameter the setting actually maps.
            if (availMap.isEmpty()) {
                return emptyList()
            }
            return availMap.sortedWith(ChildOrderComparator<Any>(srcSyncParamList))
        }

        /**
         * You can clone Part. If ID is already in use, please reassign it in the caller.
         */
        fun duplicatePart(
            sourcePart: CPartSource,
            targetSource: CModelSource,
            parameterGuidMap: Map<CParameterGuid, CParameterGuid>
        ): CPartSource {
            // Mapping the model and parameter guids makes the copied part refer to the target
            // model and to the merged parameters.
            val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE)
            val copiedValues = copyParam.getCopiedValues()!!
            copiedValues[sourcePart.modelSource] = targetSource
            copiedValues.putAll(parameterGuidMap)

            val resultPart = copyParam.runWithPostProcess {
                sourcePart.deepCopy(copyParam)
            }!!
            resultPart.setup(targetSource)
            return resultPart
        }

        /**
         * Copies each accepted deformer that sits directly under a source part with a target
         * counterpart, attaches it to that target part, and returns source-to-target deformer
         * guids.
         */
        fun mergeDeformerMap(
            sourceModel: CModelSource,
            targetModel: CModelSource,
            parameterGuidMap: Map<CParameterGuid, CParameterGuid>,
            partGuidMap: Map<CPartGuid, CPartGuid>,
            filter: (CDeformerGuid) -> Boolean,
            compoundUndo: GroupUndo,
            labelColorMerge: LabelColorMerge? = null
        ): Map<CDeformerGuid, CDeformerGuid> {

            // merge model's deformers
            val sourcePartList: List<CPartSource> = sourceModel.allParts
            val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE)
            val copiedValues = copyParam.getCopiedValues()!!
            // Both the guid maps and the model pair are placed in the copy map before copying, so
            // the copies' references resolve to the target.
            copiedValues[sourceModel] = targetModel
            // prepare all guid map
            copiedValues.putAll(parameterGuidMap) // parameter id
            copiedValues.putAll(partGuidMap) // parent

            // The copies are collected first and attached after the copy pass ends, so no deformer
            // is added to the target in the middle of copying.
            val outTailDeformerList: MutableList<Pair<CPartSource, ACDeformerSource>> = ArrayList()
            copyParam.runWithPostProcess {
                for (sourcePart in sourcePartList) {
                    // A source part with no entry in partGuidMap, or whose mapped part is not in
                    // the target, is skipped together with its deformers.
                    val tartPart: CPartSource = targetModel.getPartSource(partGuidMap[sourcePart.guid]) ?: continue
                    val sourceDeformerList: List<ACDeformerSource> =
                        sourcePart.children.filterIsInstance<ACDeformerSource>()
                    for (deformer in sourceDeformerList) {
                        if (!filter(deformer.guid)) {
                            continue
                        }

                        val copiedDeformer = deformer.deepCopy(copyParam) as ACDeformerSource

                        labelColorMerge?.resolve(deformer.labelColor)?.let { color ->
                            copiedDeformer.labelColor.reflectCopy(color)
                        }

                        outTailDeformerList.add(Pair(tartPart, copiedDeformer))
                    }
                }
            }
            // Each id check runs against all target deformers, including those attached earlier in
            // this loop, and a clash gets a free id.
            for ((tartPart, targetSource) in outTailDeformerList) {
                // check duplicate deformerId
                val isExisting =
                    targetModel.allDeformers.any { deformerSource -> deformerSource.id == targetSource.id }
                if (isExisting) {
                    targetSource.id = targetModel.handler.createIdRegistry().createFreeId(targetSource.id) as CDeformerId
                }
                // add deformer to part
                compoundUndo += tartPart.handler.addPartChild(targetSource)
            }

            // The result holds only the copy-map entries whose key and value are both deformer
            // guids; parameter, part and model entries are filtered out.
            return copiedValues
                .mapNotNull { entry ->
                    if (entry.key is CDeformerGuid && entry.value is CDeformerGuid) {
                        Pair(entry.key as CDeformerGuid, entry.value as CDeformerGuid)
                    } else {
                        null
                    }
                }
                .associate { pair -> pair }
        }
    }
}
