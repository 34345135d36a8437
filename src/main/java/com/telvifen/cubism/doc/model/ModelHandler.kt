/*
 * Wraps one CModelSource and gathers the operations on it: name and ID checks, a per-parameter
 * table of keyform values, text dumps of the model, and edits of parameters, parts, deformers,
 * drawables and art meshes. Most edits apply the change while they build its undo and then return
 * that undo, often nested in a GroupUndo, so callers record the returned object rather than apply
 * the change again. The nested Undo_AddOrRemove subclasses each move one item in and out of a
 * source set. Structural edits are followed by updateModelInstances so the runtime instances match
 * the sources.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.type.CParameterControllableGuid
import com.telvifen.undo.LambdaUndo
import com.telvifen.cubism.doc.model.parts.DrawOrderBuilder
import com.telvifen.core.id.Id
import com.telvifen.core.id.DefaultIdRegistry
import com.telvifen.core.id.IdManager
import com.telvifen.core.id.IdValidator
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.affecter.ACAffecterSource
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPointToArtMeshExtension
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathHandler
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.model.options.compatibility.CompatibilityOption_Cubism21to30
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.process.psd.CEPsdImport_Import
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CArrayList
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CFloatColor
import com.telvifen.type.CParameterGroupEntryGuid
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.undo.Undo_AddOrRemove
import com.telvifen.util.NameUtils
import com.telvifen.util.Profiler
import com.telvifen.util.getOrAdd
import com.telvifen.util.log.AppLogger
import app.text.Messages
import kotlin.math.max

/**
 * Holds no state besides modelSource. Every registry, map and list it returns is rebuilt from the
 * source on each call, so a returned value can go stale once the model is edited.
 */
class ModelHandler(private val modelSource: CModelSource) {

    fun getModelSource(): CModelSource = modelSource

    /**
     * Reads the option stored in modelOptions under the option's key, giving null when there is
     * none. Because the cast is nullable, a missing entry gives null, but an entry of another type
     * under that key throws ClassCastException.
     */
    val cubism21to30Option: CompatibilityOption_Cubism21to30?
        get() {
            return modelSource.modelOptions[CompatibilityOption_Cubism21to30.optionKey()] as CompatibilityOption_Cubism21to30?
        }

    /**
     * Passing null removes the entry rather than storing null, so the getter above then returns
     * null as well.
     */
    fun setCubism21to30Option(option: CompatibilityOption_Cubism21to30?) {
        if (option != null) {
            modelSource.modelOptions[CompatibilityOption_Cubism21to30.optionKey()] = option
        } else {
            modelSource.modelOptions.remove(CompatibilityOption_Cubism21to30.optionKey())
        }
    }

    /**
     * @param name コンテナ内で一意となっていなければいけない名前.
     */
    fun makeUniqueName(name: String): String {
        // Only the localName of every object in allObjects is tested. Parameter IDs, which
        // isNameUnused tests, are not part of this set.
        val model = modelSource

        // 作業容易化のために name のセットとして保持
        val nameContainer = model.allObjects.map { it.localName }.toSet()

        // 元から一意名の場合はそのまま返す.
        if (!nameContainer.contains(name)) return name

        // 数値が末尾に含まれるなら、末尾の数値のインデックスを取得.
        val nameItems = NameUtils.splitTrailingNumber(name)

        // 一意名が見つかるように + 1 2 3 の数値のサフィックスを繰り返す.
        var testIndex = nameItems.second ?: 1

        // testIndex is raised before the first test, so the suffix starts one above the trailing
        // number. For example, if "Mesh" is taken and the split gives ("Mesh", null), the first
        // candidate is "Mesh2". If "Mesh3" is taken and the split gives ("Mesh", 3), the first
        // candidate is "Mesh4".
        do {
            ++testIndex
            val testName = "${nameItems.first}${testIndex}"
            if (!nameContainer.contains(testName)) {
                return testName
            }
        } while (testIndex < 10000000)

        // Reached only when every suffix up to 10000000 is already taken.
        throw IllegalStateException("illegal_state : ")
    }

    /**
     * The default builds a new registry from the model on each call, so it starts only from what
     * setupIdMap puts in it. To create several IDs in a row against the same state, pass one
     * registry to every call.
     */
    fun <IdType : Id> createId(id: IdType, idRegistry: IdManager = createIdRegistry()): IdType {
        return idRegistry.createFreeId(id)
    }


    /**
     * フィルタも兼ねて、チェックした結果を返す.
     */
    fun checkIdValidity(
        name: String, canPortable: Boolean, idRegistry: IdManager
    ): NameCheckResult {
        // The syntax check runs first, so a name that is both malformed and taken reports
        // ERROR_INVALID, not ERROR_DUPLICATE.
        return when {
            !IdValidator.isAvailable(name, canPortable) -> {
                NameCheckResult.ERROR_INVALID
            }

            !isNameUnused(name, idRegistry) -> {
                NameCheckResult.ERROR_DUPLICATE
            }

            else -> NameCheckResult.OK
        }
    }

    /**
     * Makes the same two checks as checkIdValidity, collapsed to a Boolean. When no registry is
     * passed, it uses a fresh one built from the model.
     */
    fun isIdValidAndUnique(
        name: String, canPortable: Boolean, idRegistry: IdManager = createIdRegistry()
    ): Boolean {
        return IdValidator.isAvailable(name, canPortable) && isNameUnused(name, idRegistry)
    }


    /**
     * Tests only the ID strings held by the registry, whereas makeUniqueName tests object local
     * names.
     */
    fun isNameUnused(name: String, idRegistry: IdManager = createIdRegistry()): Boolean {
        return !idRegistry.containsIdString(name)
    }

    /**
     * This method and getIdManager both return a newly built registry on each call, not a shared
     * instance.
     */
    fun createIdManager(): DefaultIdRegistry = createIdRegistry()

    fun getIdManager(): DefaultIdRegistry = createIdRegistry()

    /**
     * Uses the default fresh registry of createId.
     */
    fun <IdType : Id> createUniqueId(id: IdType): IdType = createId(id)

    /** パラメータごとのキーの値（[collectKeyformValues]） */
    @get:JvmName("keyValueMap_")
    val keyValueMap: Map<CParameterId, List<Float>>
        get() = collectKeyformValues()

    fun getKeyValueMap(): Map<CParameterId, List<Float>> = keyValueMap

    /**
     * Each call makes a new registry and fills it through setupIdMap, so the cost grows with the
     * model size.
     */
    fun createIdRegistry(): DefaultIdRegistry {
        val idRegistry = DefaultIdRegistry()
        modelSource.setupIdMap(idRegistry)
        return idRegistry
    }

    // Public Methods


    /**
     * モデルのすべてのキーフォーム値をパラメータ毎に抽出し、値の昇順に並び替える.
     */
    fun collectKeyformValues(): Map<CParameterId, List<Float>> {
        // Gives null when no parameter with this ID is in parameterSourceSet.
        fun getParameterGuid(model: CModelSource, id: CParameterId): CParameterGuid? =
            model.parameterSourceSet[id]?.guid

        // Gathers morph target keys for the parameter across every object, not only the objects
        // bound to it in a keyform grid.
        fun collectMorphTargetKeys(model: CModelSource, id: CParameterId): List<Float> =
            model.allObjects.flatMap { it.keyformMorphTargetSet.getKeys(getParameterGuid(model, id)) }

        val model = this.modelSource

        // Grid keys are gathered per parameter ID before they are merged with the morph target
        // keys below.
        val keyformsMap = mutableMapOf<CParameterId, MutableList<Float>>()

        for (param in model.allObjects) {
            val gridSources = param.keyformGridSource.keyformBindings
            for (gridSource in gridSources) {
                // Reuses the list already started for this ID, so keys from several objects bound
                // to the same parameter end up in one list.
                val keyforms = keyformsMap[gridSource.parameterId] ?: ArrayList()
                for (key in gridSource.keys) {
                    keyforms.getOrAdd(key.toFloat())
                }
                // Writes the list back, which is needed the first time an ID is seen, when the
                // list is new.
                keyformsMap[gridSource.parameterId] = keyforms
            }
        }

        val result = HashMap<CParameterId, List<Float>>()
        // Only parameters present in parameterSourceSet appear in the result. Keys bound to any
        // other ID are dropped, and a parameter with no keys maps to an empty list.
        for (param in model.parameterSourceSet.map { it.id }) {
            val keys = keyformsMap[param] ?: emptyList()
            val morphTargetKeys = collectMorphTargetKeys(model, param)
            // For example, grid keys [0, -30, 30] and morph keys [30, 15] give [-30, 0, 15, 30].
            // distinct works on boxed Float equality, so 0.0 and -0.0 stay as two entries.
            val merged = (keys + morphTargetKeys).distinct().sorted()
            result[param] = merged
        }

        return result
    }

    /**
     * モデルのデータをダンプする.
     */
    fun dumpByPrint(name: String = "", prefix: String = "", isOnlyModelManager: Boolean = false, hideByPrivate: Boolean = false) {
        // Each section is indented four spaces deeper than the heading, and the sections are
        // printed in a fixed order: parameters, parts, deformers, art meshes, then images.
        println(prefix + "---- " + name + " (Model Source) ----@ModelHandler")
        // A throwable from any section stops the remaining sections, and its trace goes to
        // standard error rather than to the dump.
        try {
            dumpParameters("", "$prefix    ")
            dumpPartHierarchy("", "$prefix    ", hideByPrivate)
            dumpDeformerHierarchy("", "$prefix    ", isOnlyModelManager, hideByPrivate)

            dumpArtMeshes("", "$prefix    ", isOnlyModelManager)
            dumpModelImages("", "$prefix    ")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }


    /**
     * Dumps the model data to the console, or with [printToConsole] false to the log;
     * [isDetail] also lists the keyforms of each object.
     */
    fun dumpModel(name: String, prefix: String = "", isDetail: Boolean = false, printToConsole: Boolean = false) {
        // isDetail is passed as the third argument of dumpByPrint, isOnlyModelManager, which
        // dumpDeformerHierarchy then uses to decide whether keyforms are printed.
        if (printToConsole) {
            dumpByPrint(name, prefix, isDetail)
            return
        }
        // System.out is swapped for a stream into this buffer so that the println calls inside
        // dumpByPrint can be sent to the log. The swap is process-wide, so output from other
        // threads during the dump also lands in the buffer.
        val buffer = java.io.ByteArrayOutputStream()
        val console = System.out
        System.setOut(java.io.PrintStream(buffer, true))
        try {
            dumpByPrint(name, prefix, isDetail)
        } finally {
            // Restored in finally so that an exception during the dump does not leave System.out
            // redirected.
            System.setOut(console)
        }
        com.telvifen.util.log.AppLogger.info(buffer.toString())
    }

    /**
     * hideByTree is passed on as showKeyforms, and hideByPrivate as showGuid.
     */
    fun dumpDeformerHierarchy(name: String, prefix: String, hideByTree: Boolean, hideByPrivate: Boolean) {
        fun printDeformerTree(
            map: HashMap<CDeformerGuid, ArrayList<ACParameterControllableSource>>,
            showGuid: Boolean,
            showKeyforms: Boolean,
            handler: ModelHandler,
            guid: CDeformerGuid,
            indent: String
        ) {
            // An object whose GUID is no object's target has no entry in the map, and that ends
            // the recursion.
            val children = map[guid] ?: return
            for (obj in children) {
                println(
                    indent + obj.javaClass.simpleName + " (name:[" + obj.localName + "] id:" + obj.id +
                        (if (showGuid) " guid:" + obj.guid else "") + " hash:" + obj.hashCode() + " "
                )
                if (showKeyforms) {
                    handler.dumpKeyforms(obj, indent)
                }
                // Only deformers are descended into, because only a deformer GUID can be another
                // object's target.
                if (obj is ACDeformerSource) {
                    printDeformerTree(map, showGuid, showKeyforms, handler, obj.guid, "$indent  ")
                }
            }
        }

        // Groups objects by target deformer in the same way as groupSourcesByTargetDeformer. An
        // object whose target chain does not lead back to the root is never printed.
        val spm = hashMapOf<CDeformerGuid, ArrayList<ACParameterControllableSource>>()
        modelSource.allObjects.forEach { obj ->
            spm.getOrPut(obj.targetDeformerGuid) { ArrayList() }.add(obj)
        }
        println(prefix + "---- " + name + " (Deformer Hierarchy)  ----")
        printDeformerTree(spm, hideByPrivate, hideByTree, this, CDeformerGuid.rootGuid(), prefix)
    }

    /**
     * Delegates to the keyform grid's own dump, using the object's toString as the heading.
     */
    fun dumpKeyforms(obj: ACParameterControllableSource, prefix: String = "", isDetail: Boolean = false) {
        obj.keyformGridSource.dumpByPrint(obj.toString(), prefix)
    }

    fun dumpPartHierarchy(name: String, prefix: String, hideByPrivate: Boolean) {
        // Children that are not ACParameterControllableSource are skipped. Nested parts are
        // reached only through children that pass this check.
        fun printPartTree(part: CPartSource, indent: String, showGuid: Boolean) {
            // The catch sits inside each recursion level. An error in a subtree stops only that
            // level's remaining siblings, and the parent level continues with its next child.
            try {
                for (child in part.children) {
                    if (child is ACParameterControllableSource) {
                        println(
                            indent + child.javaClass.simpleName + " (name:[" + child.localName + "] id:" + child.id +
                                (if (showGuid) " guid:" + child.guid else "") + " hash:" + child.hashCode() + " "
                        )
                        if (child is CPartSource) {
                            printPartTree(child, "$indent  ", showGuid)
                        }
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        println(prefix + "---- " + name + " (Part Hierarchy)  ----")
        // hideByPrivate is passed as showGuid.
        printPartTree(modelSource.rootPart, prefix, hideByPrivate)
    }

    fun dumpParameters(name: String, prefix: String) {
        println(prefix + "---- " + name + " (Parameter)  ----")
        modelSource.parameterSourceSet.forEach { source ->
            println("$prefix${source.name}  ${source.id}  ${source.guid}")
        }
    }

    fun dumpArtMeshes(name: String, prefix: String, isDetail: Boolean) {
        println(prefix + "---- " + name + " (ArtMeshes) ----")
        // A mesh without a texture input extension prints "null" for that line.
        modelSource.allArtMeshes.forEach { am ->
            println("${prefix}ArtMesh(name:${am.localName} id:${am.id} ${am.guid} hash:${am.hashCode()}")
            println("${prefix}   keyforms : ${am.keyforms.size}")

            println("${prefix}   parameters : ${am.keyformGridSource.keyformBindings.joinToString { it.parameterId.toString() }}")

            val textureInputs = am.textureInputExtension
            println("${prefix}   textureInputs: ${textureInputs?.toDebugString()}")

            println("${prefix}   extensions : ${am.extensions.joinToString { it.javaClass.simpleName }}")
        }
    }

    fun dumpModelImages(name: String = "", prefix: String = "", showMonoData: Boolean = false) {
        println(prefix + "---- " + name + " (ModelImages) ----")
        // Lists the images of every image group first, then each atlas with the images it refers
        // to.
        modelSource.textureManager.modelImageGroups
            .flatMap { it.modelImages }
            .forEach { t ->
                println("$prefix${t.name} ${t.guid} hash:${t.hashCode()}")
            }

        println(prefix + "---- " + name + " (TextureAtlases) ----")
        modelSource.textureManager.textureAtlases.forEach { ta ->
            println("$prefix    == ${ta.name} (TextureAtlas) ==")
            ta.modelImages.forEach {
                val guid = it.modelImageGuid
                // Resolving modelImage may throw. Catching it here prints null for that entry and
                // lets the dump go on with the rest.
                val mi = try {
                    it.modelImage
                } catch (t: Throwable) {
                    t.printStackTrace()
                    null
                }
                println("$prefix  $guid / $mi")
            }
        }
    }

    // パラメータ関連イベント

    fun addParameterToGroup(parent: CParameterGroup, target: CParameterSource, index: Int = -1): ACUndoable = parent.handler.addParameter(target, index)

    /**
     * The index defaults to -1 and is passed to the group handler unchanged. The two methods below
     * are aliases of these.
     */
    fun addParameterGroupToGroup(parent: CParameterGroup, target: CParameterGroup, index: Int = -1): ACUndoable = parent.handler.addGroup(target, index)

    fun addParameter(parent: CParameterGroup, target: CParameterSource, index: Int = -1): ACUndoable = addParameterToGroup(parent, target, index)

    fun addParameterGroup(parent: CParameterGroup, target: CParameterGroup, index: Int = -1): ACUndoable = addParameterGroupToGroup(parent, target, index)

    /** パラメータの値の Undo（値を変える前に作る） */
    fun createParameterUndo(parameterSet: CParameterSet): ACUndoable = SimpleUndo("Parameter", parameterSet)

    /** パラメータの値の Undo for the model instance shown now. */
    fun createParameterUndo(): ACUndoable = createParameterUndo(modelSource.currentInstance!!.parameterSet)

    /** 変形器ごとの、その変形器に置かれたオブジェクト ([groupSourcesByTargetDeformer]) */
    val parameterSourcesByDeformer: HashMap<CDeformerGuid, ArrayList<ACParameterControllableSource>>
        get() = groupSourcesByTargetDeformer()

    /** パーツ（表示・ロックなど）の Undo（変える前に作る） */
    fun createPartUndo(): ACUndoable = SimpleUndo("Part", modelSource.partSourceSet)

    /**
     * Builds the move as a removal from the current group followed by an add to the new group,
     * both inside one GroupUndo.
     */
    fun moveParameterToGroup(parent: CParameterGroup, target: CParameterSource, index: Int = -1): ACUndoable {
        val groupUndo = GroupUndo("move parameter")

        // いったん削除
        val undoRemove = Undo_AddOrRemove_Parameter_(modelSource, target.parentGroup, target, target.parentGroup.children.indexOf(target), false)
        // The removal is run right here, using the current index, so the returned undo covers a
        // move that has already been performed.
        undoRemove.set_redoable(true)
        undoRemove.redo()
        groupUndo += undoRemove

        // 加える
        groupUndo += addParameterToGroup(parent, target, index)
        // The add half is the undo returned by the target group's handler, created after the
        // removal above has run.
        return groupUndo
    }


    /**
     * With isRemoveRelatedObjects false, only the parameter itself is taken out of its group and
     * set. Keys, morph targets and physics references to it stay in place.
     */
    fun removeParameter(guid: CParameterGuid, table: CParameterSet, isRemoveRelatedObjects: Boolean): GroupUndo {
        val undo = GroupUndo("Remove Parameter")

        // キーから削除
        if (isRemoveRelatedObjects) {
            val modelSource = this.modelSource
            // Only objects with a keyform binding to this GUID are touched.
            for (par in modelSource.allObjects.filter { par -> par.keyformGridSource.keyformBindings.any { it.parameterGuid == guid } }) {
                // Each object's undo is recorded before its keys are removed, so the undo holds
                // the state from before the edit. A failure on one object prints its trace, and
                // the loop goes on with the next object.
                try {
                    // Undo 作成
                    undo += (par.handler.createUndo_forAllEdit("Remove Parameter Keys"))

                    // undo 用　Keyforms の変更とその記録
                    par.keyformGridSource.removeAllKey(table, guid)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            // MorphTarget から削除
            MorphTargetUtils.removeMorphTarget(modelSource.allObjects, guid, undo)

            // PhysicsSetting から削除
            val psss = modelSource.physicsSettingsSourceSet

            // The physics undo is taken before the input and output lists change. It is taken only
            // when some setting refers to this parameter.
            if (psss.containsParameter(guid)) {
                undo.plusAssign(modelSource.handler.createPhysicsSettingsUndo())

                // psss の入出力から取り除く
                run {
                    // Every input and every output that names this parameter is dropped from every
                    // physics setting.
                    for (pss in psss.sources) {
                        pss.inputs.removeIf { input -> input.parameterGuid == guid }
                        pss.outputs.removeIf { output -> output.parameterGuid == guid }
                    }
                }
            }
        }
        // The !! throws when the GUID is not in parameterSourceSet. By then, any related removals
        // above have already been applied.
        undo += createRemoveParameterUndo(guid)!!

        // Model info is updated once, after all removals.
        modelSource.modelInfo.update()
        return undo
    }

    /**
     * パラメータを親グループから削除する Undo を作成する.
     */
    private fun createRemoveParameterUndo(guid: CParameterGuid): ACUndoable? {
        // Gives null for an unknown GUID, which the caller turns into an exception.
        val param = modelSource.parameterSourceSet[guid] ?: return null
        // The -1 index is replaced by remove(), which looks up the parameter's actual position in
        // its group, so undoing puts the parameter back there.
        return Undo_AddOrRemove_Parameter_(modelSource, param.parentGroup, param, -1, false).also {
            it.set_redoable(true)
            it.redo()
        }
    }

    /**
     * 空のパラメータを全て削除.
     */
    fun removeEmptyParameters(pSet: CParameterSet): ACUndoable {
        val undo = GroupUndo("ModelHandler.removeAllEmptyParameters")

        // Which parameters count as empty is decided by the palette controller. Each one is
        // removed together with its related objects, and each removal adds its own nested
        // GroupUndo.
        modelSource
            .allParameters
            .filter { ParameterPaletteController.isEmptyParameter(modelSource, it) }
            .forEach { undo += removeParameter(it.guid, pSet, true) }

        return undo
    }

    /**
     * 空のパラメータグループを全て削除.
     */
    fun removeEmptyParameterGroups(pSet: CParameterSet): ACUndoable {
        val undoable = GroupUndo("ModelHandler.removeAllEmptyParameterGroups")

        // The root group is never a candidate, and emptiness is tested only once. A group that
        // holds nothing but empty groups therefore stays, even after those groups are removed.
        val groups = modelSource
            .parameterGroupSet
            .groups
            .filter { group ->
                group.guid != CParameterGroupGuid.rootGuid() && group.children.isEmpty()
            }

        for (group in groups) {
            val parent = group.parentGroup
            // A group without a parent is logged and skipped rather than failing the whole call.
            if (parent == null) {
                AppLogger.warn("invalid parent: ${group.id}")
                continue
            }

            undoable += parent.handler.removeGroup(group, pSet, false, false)
        }

        return undoable
    }


    /**
     * 複数のオブジェクトを削除
     */
    fun removeObjects(objects: List<ACParameterControllableSource>, model: CModel?, isRemoveRelatedObjects: Boolean = false): ACUndoable {
        // Works in three stages. It first expands the given objects with their descendants and
        // glues. It then removes the deformers through DeformerCommands, and finally removes the
        // drawables and the parts that have become empty.
        val undo = GroupUndo("Rmove Objects")

        // parent(Glue) 対象を添え字で
        val glueMap: HashMap<CDrawableGuid, HashSet<CGlueSource>> = HashMap()

        // Each glue is indexed under both of its art meshes, so removing either mesh also removes
        // the glue. The !! throws if either target GUID is null.
        modelSource.allGlues.forEach { glue ->
            glueMap.getOrPut(glue.targetArtMeshA_guid!!) { HashSet() } += glue
            glueMap.getOrPut(glue.targetArtMeshB_guid!!) { HashSet() } += glue
        }

        // 削除対象を腑分けする
        val removeTargets: MutableList<ACParameterControllableSource> = ArrayList()
        objects.forEach { obj ->
            removeTargets += when (obj) {
                // PartSource なら、子孫と接着対象の Glue を追加
                is CPartSource -> {
                    // Following its name, descendantAndSelf holds the part together with
                    // everything below it. The glues attached to any art mesh in that set are
                    // added as well.
                    val descendantAndSelf = obj.getAllDescendant(true)

                    val gluesIncludeDescendants = descendantAndSelf.filterIsInstance<CArtMeshSource>()
                        .flatMap { artMesh -> glueMap[artMesh.guid] ?: emptySet<CGlueSource>() }

                    descendantAndSelf + gluesIncludeDescendants
                }

                // ArtMesh なら、接着対象の Glue を追加
                is CArtMeshSource -> {
                    val glues = glueMap[obj.guid] ?: listOf()
                    listOf(obj) + glues
                }

                else -> listOf(obj)
            }
        }

        // 分類
        val removeTargetDeformers = mutableListOf<ACParameterControllableSource>()
        val removeObjects = mutableListOf<ACParameterControllableSource>()

        // toSet drops duplicates, such as a glue reached through both of its meshes, or a mesh
        // that is also listed under its part.
        removeTargets.toSet().forEach {
            (if (it is ACDeformerSource) removeTargetDeformers else removeObjects).add(it)
        }

        // Deformer 削除
        if (removeTargetDeformers.isNotEmpty()) {
            // With a null model the error is only logged, and then the !! on the next call throws.
            if (model == null) AppLogger.error("model is need for delete deformers")

            // All deformers are handed over in one call.
            undo.plusAssign(
                DeformerCommands.removeDeformers(model!!, removeTargetDeformers.map { it.guid as CDeformerGuid }, isRemoveRelatedObjects)
            )
        }

        // Part 削除
        val removeTargetParts: MutableList<CPartSource> = mutableListOf()
        val removeTargetDrawabls: MutableList<ACParameterControllableSource> = mutableListOf()

        // Parts are kept apart from the other targets because they can only be removed once they
        // are empty.
        removeObjects.forEach {
            if (it is CPartSource) removeTargetParts.add(it) else removeTargetDrawabls.add(it)
        }

        // drawable は即時削除
        removeTargetDrawabls.forEach { obj ->
            val parent = obj.parent!!

            // Every non-part, non-deformer target must have a parent, or the !! above throws.
            undo += parent.handler.removePartChild(obj)
        }

        // 空の Part から取り除いていく。「末尾」の除去に続いて他の Part が末尾になることはあるので
        val tryRemoveEmptyParts = removeTargetParts.toMutableList()
        // Bounds the number of outer passes of the loop below.
        val failMax = 100000
        var failCount = 0

        // Each pass removes every listed part that is now empty. For example, if part A holds only
        // part B and both are listed, the first pass removes B, and a later pass removes A once it
        // is empty.
        while (tryRemoveEmptyParts.size > 0) {
            // 末尾になったものは削除
            val itr = tryRemoveEmptyParts.iterator()

            while (itr.hasNext()) {
                // 空でない or 親なし は対象外
                val part = itr.next()
                val hasParent = part.parent != null
                // A listed part that never empties, or that has no parent, stays in the list. The
                // loop then repeats until failCount passes failMax and IllegalStateException is
                // thrown.
                if (!part.children.isEmpty() ||
                    !hasParent
                ) continue

                // 親から削除
                undo.plusAssign(part.parent!!.handler.removePartChild(part))
                itr.remove()
            }

            // failCount counts outer passes, not removed parts.
            if (++failCount > failMax) throw IllegalStateException("maybe infinite loop : ")
        }

        // 接着が無くなったものの ArtPathPoint のサプライ解除
        CArtPathPointToArtMeshExtension.checkAndRemoveAllArtPathPointSuppliers(modelSource, undo)

        // Deformer removal, drawable removal, part removal and the art path supplier check are all
        // collected in this one group.
        return undo
    }

    /**
     * 指定の PartSource から潜って、再帰的に空の Part を削除する.
     */
    fun removeDescendantEmptyParts(rootPartSource: CPartSource): ACUndoable {
        // Only descendants are candidates, so rootPartSource itself is never removed.
        val undo = GroupUndo("ModelHandler.removeDescendantEmptyParts: ${rootPartSource.id}")

        // Each direct child part starts its own post-order walk.
        for (c in rootPartSource.childParts) {
            collectEmptyPartUndos(c, undo)
        }

        // Registers a listener on the group so that the model instances are rebuilt each time it
        // is undone or redone.
        undo.addUndoRedoListener { _ ->
            getModelSource().updateModelInstances()
        }
        return undo
    }

    /**
     * The child parts are handled before the part itself, so its emptiness is tested only after
     * its own descendants have been processed.
     */
    private fun collectEmptyPartUndos(c: CPartSource, undo: GroupUndo) {
        for (child in c.childParts) {
            collectEmptyPartUndos(child, undo)
        }

        // A part without a parent is never removed.
        val parent = c.parent ?: return
        if (c.children.isEmpty()) {
            undo += parent.handler.removePartChild(c)
        }
    }

    /**
     * 指定のデフォーマ配下の空のデフォーマを再帰的に削除する.
     *
     * @return 作成した Undo.
     */
    fun removeDescendantEmptyDeformers(rootGuid: CDeformerGuid, model: CModel): ACUndoable {
        // Only deformers whose target is rootGuid start a walk, and the deformer at rootGuid is
        // never removed itself.
        val undo = GroupUndo("removeDescendantEmptyDeformers")

        // 直接の子を取得
        val deformers: List<ACDeformerSource> = modelSource.allDeformers.filter { it.targetDeformerGuid == rootGuid }

        // 子ごとに再帰的に削除
        deformers.forEach { removeDeformerRecursively(it, model, undo) }

        // The group holds one removal per empty deformer that was found.
        return undo
    }

    /**
     * 再帰的に自己が空のとき、自己を削除.
     */
    private fun removeDeformerRecursively(deformer: ACDeformerSource, model: CModel, undo: GroupUndo) {
        // 直接の子を取得
        val deformers: List<ACDeformerSource> = modelSource.allDeformers.filter { it.targetDeformerGuid == deformer.guid }

        // 再帰
        deformers.forEach { removeDeformerRecursively(it, model, undo) }

        // 子が空の場合は、自己を削除
        if (deformer.deformerChildren.isEmpty()) {
            // Tested only after the children have been processed. Each level scans allDeformers
            // again to find its children, so the total cost grows with the number of deformers
            // times the depth.
            undo += DeformerCommands.removeDeformer(model, deformer.guid)
        }
    }

    /**
     * Each of these four builders makes an add-type undo for one source set and calls forceRedo on
     * it before returning it. The index is passed to the set's add method.
     */
    fun addDrawableUndo(drawable: ACDrawableSource, index: Int = -1): ACUndoable = Undo_AddOrRemove_Drawable(modelSource, drawable, index, true).also { it.forceRedo() }

    fun addDeformerUndo(deformer: ACDeformerSource, index: Int): ACUndoable = Undo_AddOrRemove_Deformer(modelSource, deformer, index, true).also { it.forceRedo() }

    fun addAffecterUndo(affecter: ACAffecterSource, index: Int): ACUndoable = Undo_AddOrRemove_Affecter(modelSource, affecter, index, true).also { it.forceRedo() }

    fun addPartUndo(part: CPartSource, index: Int = -1): ACUndoable = Undo_AddOrRemove_Part(modelSource, part, index, true).also { it.forceRedo() }

    /**
     * 指定のオブジェクトを追加し、その Undo を返す.
     */
    fun addObjectUndo(obj: ACParameterControllableSource, index: Int = -1): ACUndoable = when (obj) {
        is ACDrawableSource -> addDrawableUndo(obj, index)
        is ACDeformerSource -> addDeformerUndo(obj, index)
        is CPartSource -> addPartUndo(obj, index)
        is ACAffecterSource -> addAffecterUndo(obj, index)

        else -> throw IllegalStateException("illegal_state : ${obj.javaClass.simpleName}")
    }


    /**
     * Keeps its own nullable reference to the model. The subclasses dereference it with !!, so
     * running add or remove with a null source throws.
     */
    abstract class Undo_AddOrRemoveModelEelement(modelSource: CModelSource?, insertIndex: Int, isAdd: Boolean) : Undo_AddOrRemove<CModelSource?>(modelSource, insertIndex, isAdd) {
        var modelSource: CModelSource? = modelSource
    }

    /**
     * remove() records the item's current index before taking it out, so a later add() reinserts
     * it at the same slot.
     */
    class Undo_AddOrRemove_Deformer(modelSource: CModelSource?, val item: ACDeformerSource, insertIndex: Int, isAdd: Boolean) : Undo_AddOrRemoveModelEelement(modelSource, insertIndex, isAdd) {

        override fun add() {
            // Uses the constructor index until a remove() overwrites it.
            modelSource!!.deformerSourceSet.add(item, insertIndex)
        }

        override fun remove() {
            // An item that is not in the set gives a negative index, and the else branch below
            // then throws.
            insertIndex = modelSource!!.deformerSourceSet.indexOf(item)
            if (insertIndex >= 0) modelSource!!.deformerSourceSet.remove(item)
            else throw IllegalStateException("Failed to remove $item")
        }
    }

    /**
     * Follows the same pattern as the deformer undo, applied to affecterSourceSet.
     */
    class Undo_AddOrRemove_Affecter(modelSource: CModelSource?, val item: ACAffecterSource, insertIndex: Int, isAdd: Boolean) : Undo_AddOrRemoveModelEelement(modelSource, insertIndex, isAdd) {
        override fun add() {
            modelSource!!.affecterSourceSet.add(item, insertIndex)
        }

        override fun remove() {
            insertIndex = modelSource!!.affecterSourceSet.indexOf(item)
            if (insertIndex >= 0) modelSource!!.affecterSourceSet.remove(item)
            else throw IllegalStateException("Failed to remove $item")
        }
    }

    /**
     * Follows the same pattern as the deformer undo, applied to drawableSourceSet.
     */
    class Undo_AddOrRemove_Drawable(modelSource: CModelSource?, val item: ACDrawableSource, insertIndex: Int, isAdd: Boolean) : Undo_AddOrRemoveModelEelement(modelSource, insertIndex, isAdd) {
        override fun add() {
            modelSource!!.drawableSourceSet.add(item, insertIndex)
        }

        override fun remove() {
            insertIndex = modelSource!!.drawableSourceSet.indexOf(item)
            if (insertIndex >= 0) modelSource!!.drawableSourceSet.remove(item)
            else throw IllegalStateException("Failed to remove $item")
        }
    }

    /**
     * Follows the same pattern as the deformer undo, applied to partSourceSet.
     */
    class Undo_AddOrRemove_Part(modelSource: CModelSource?, val item: CPartSource, insertIndex: Int, isAdd: Boolean) : Undo_AddOrRemoveModelEelement(modelSource, insertIndex, isAdd) {
        override fun add() {
            modelSource!!.partSourceSet.add(item, insertIndex)
        }

        override fun remove() {
            insertIndex = modelSource!!.partSourceSet.indexOf(item)
            if (insertIndex >= 0) modelSource!!.partSourceSet.remove(item)
            else throw IllegalStateException("Failed to remove $item")
        }
    }

    /**
     * Keeps two places in step: the parent group's children and the model's parameterSourceSet.
     * The index refers to the position among the parent's children, not in the set.
     */
    class Undo_AddOrRemove_Parameter_(modelSource: CModelSource?, val parentParameterGroup: CParameterGroup, val childItem: CParameterSource, insertIndex: Int, isAdd: Boolean) : Undo_AddOrRemoveModelEelement(modelSource, insertIndex, isAdd) {
        override fun add() {
            parentParameterGroup.add(childItem, insertIndex)
            // The set takes no index, so only the order within the group is restored.
            modelSource!!.parameterSourceSet.add(childItem)
        }

        override fun remove() {
            // The index is looked up in the parent group, not in parameterSourceSet.
            insertIndex = parentParameterGroup.children.indexOf(childItem)
            if (insertIndex >= 0) {
                // The GUID is cast to CParameterGroupEntryGuid, and that cast throws
                // ClassCastException if the GUID is not of that type.
                parentParameterGroup.remove(childItem.guid as CParameterGroupEntryGuid)
                modelSource!!.parameterSourceSet.remove(childItem)
            } else throw IllegalStateException("Failed to remove $childItem")
        }
    }

    /**
     * Mirrors the parameter undo for a child group, with parameterGroupSet taking the place of
     * parameterSourceSet.
     */
    class Undo_AddOrRemove_ParameterGroup(
        modelSource: CModelSource?, val parentParameterGroup: CParameterGroup, val childGroup: CParameterGroup, insertIndex: Int, isAdd: Boolean
    ) :
        Undo_AddOrRemoveModelEelement(modelSource, insertIndex, isAdd) {

        override fun add() {
            parentParameterGroup.add(childGroup, insertIndex)
            modelSource!!.parameterGroupSet.add(childGroup)
        }

        override fun remove() {
            insertIndex = parentParameterGroup.children.indexOf(childGroup)
            if (insertIndex >= 0) {
                parentParameterGroup.remove(childGroup.guid as CParameterGroupEntryGuid)
                modelSource!!.parameterGroupSet.remove(childGroup)
            } else throw IllegalStateException("Failed to remove $childGroup")
        }
    }

    /**
     * Result of checkIdValidity. Each constant carries whether the name is acceptable, and only OK
     * carries true.
     */
    enum class NameCheckResult(private val isValid: Boolean) {
        OK(true),
        ERROR_INVALID(false),
        ERROR_DUPLICATE(false);
    }


    fun addArtMeshes(
        pack: CECompletePack?,
        modelingEditMode: CModelingEditMode_Main?,
        adds: List<CModelImage>,
        targetPart: CPartSource? = null,
        drawOrder: Int = 500,
        baseOpacity: Float = 1f
    ): List<CArtMeshSource> {
        // beginEdit runs only when an edit mode is given. A null undo means the adds in
        // addArtMeshesToPart are not recorded anywhere.
        val newArtMeshes = addArtMeshesToPart(modelingEditMode, adds, targetPart, drawOrder, baseOpacity, modelingEditMode?.beginEdit("Add ArtMesh"))

        // Selection and view refresh need both the pack and the edit mode. Otherwise an open edit
        // is only closed, with an empty callback.
        if (modelingEditMode != null && pack != null) {
            modelingEditMode.selector.clearSelection()

            // Both the selector and the update manager are cleared before the new meshes are
            // selected, so only the new meshes end up selected.
            pack.updateManager.clearSelection(this)

            // 選択状態に
            newArtMeshes.forEach {
                modelingEditMode.selector.addSelected(it)
            }

            // Inside this callback, the images are applied and the model instances are rebuilt
            // before the project, parameters, selection and inspector are refreshed and the canvas
            // is repainted.
            modelingEditMode.endEditAlways {
                CEAppCtrl.instance().command_setRawImageToArtMeshes()

                modelSource.updateModelInstances()
                pack.updateProject()
                pack.updateParameter()
                pack.updateManager.updateSelectionBySelectorSelected(this, false, true, false)
                pack.updateInspector()
                pack.repaintCanvas()
                EditorHost.refresh()
            }

        } else {
            modelingEditMode?.endEditAlways { }
        }
        return newArtMeshes
    }

    fun addArtMeshesToPart(
        modelingEditMode: CModelingEditMode_Main?,
        adds: List<CModelImage>,
        targetPart: CPartSource?,
        drawOrder: Int,
        baseOpacity: Float,
        undo: GroupUndo?
    ): List<CArtMeshSource> {
        // Creates one art mesh per image. Every keyform of every new mesh receives the given draw
        // order and opacity, which default to 500 and 1.
        val newArtMeshes = adds.map { modelImage ->
            CEPsdImport_Import.createArtMesh(modelSource, modelImage).also { artMesh ->
                for (keyform in artMesh.keyforms) {
                    keyform.drawOrder = drawOrder
                    keyform.opacity = baseOpacity
                }
            }
        }

        // The target part is chosen in this order: the explicit targetPart; else the first
        // selected item if it is a part; else that item's parent, or the root part when it has no
        // parent; and the root part when nothing is selected.
        val part = targetPart
            ?: if ((modelingEditMode?.selector?.selected?.size ?: 0) >= 1) {
                // The cast throws ClassCastException if the first selected item is not an
                // ACParameterControllableSelection.
                val selection = modelingEditMode!!.selector.selected.first() as ACParameterControllableSelection
                if (selection.source is CPartSource) {
                    selection.source as CPartSource
                } else {
                    selection.source.parent ?: modelSource.rootPart
                }
            } else {
                modelSource.rootPart
            }

        // The target part is made visible so that the added meshes can be seen.
        part.isVisible = true

        // The selected object sets the insertion point. If indexOf gives a negative value, because
        // nothing is selected or the object is not in this part, insertion starts at 0.
        val selModelSource = modelingEditMode?.selector?.selectedObjects?.firstOrNull() as ACParameterControllableSource?
        val selIndex = part.indexOf(selModelSource?.guid)
        var insertIndex = max(selIndex, 0)

        // Increasing the index keeps the meshes in input order. For example, with the selected
        // object at index 2, three new meshes land at 2, 3 and 4, ahead of it.
        for (artMesh in newArtMeshes) {
            val addUndo = part.handler.addPartChild(artMesh, insertIndex)
            undo?.plusAssign(addUndo)
            insertIndex++
        }
        return newArtMeshes
    }

    fun createArtPath(
        modelingEditMode: CModelingEditMode_Main,
        id: String,
        model: CModelSource,
        part: CDrawableId?,
        clipTarget: ACParameterControllableSource?,
        zDepth: Int?,
        undo: GroupUndo
    ): CArtPathSource {
        // Delegates unchanged to ArtPathHandler.
        return ArtPathHandler.createArtPath(modelingEditMode, id, model, part, clipTarget, zDepth, undo)
    }

    fun createArtPathFromPoints(
        modelingEditMode: CModelingEditMode_Main,
        id: String,
        model: CModelSource,
        part: CDrawableId?,
        clipTarget: ACParameterControllableSource?,
        zDepth: Int?,
        undo: GroupUndo,
        positions: CArrayList<GVector2>,
        widths: CArrayList<Float>,
        self: CArrayList<CFloatColor>,
        color: CArrayList<Float>,
        isClosed: CArrayList<Boolean>
    ): CArtPathSource {
        // Forwards every argument, in the same order, to ArtPathHandler.
        return ArtPathHandler.createArtPathWithPoints(
            modelingEditMode, id, model, part, clipTarget, zDepth, undo, positions, widths, self, color, isClosed
        )
    }


    fun resizeDocument(
        pack: CECompletePack,
        modelingEditMode: CModelingEditMode_Main,
        modelInstance: CModel,
        endRatio: Float,
        basePosition: GVector2 = GVector2(0f, 0f),
        adjPosition: GVector2 = GVector2(0f, 0f)
    ) {
        // Any exception from the resize or from the refresh callback is printed and not rethrown.
        try {
            resizeModel(modelInstance, endRatio, adjPosition, basePosition, modelingEditMode.beginEdit("Resize Document"))

            modelingEditMode.endEditAlways {
                modelInstance.source.updateModelInstances()
                pack.updateProject()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Scales the whole model in five steps. It adds a temporary rotation deformer at
     * rotatePosition and hangs every root object under it. It then scales that deformer's keyforms
     * and rebuilds the instances, returns the objects to the root, and removes the temporary
     * deformer. Every step is added to undo.
     */
    fun resizeModel(model: CModel, endRatio: Float, adjPosition: GVector2, rotatePosition: GVector2, undo: GroupUndo) {
        // ルート更新
        val rootUpdater = RotationDeformerFactory.createRotationDeformer(model, position = GVector2(rotatePosition.x, rotatePosition.y))
        // The factory returns a pair: the new deformer first, and its creation undo second.
        val rootRoot = rootUpdater.first as CRotationDeformerSource
        undo += rootUpdater.second as ACUndoable

        // Rebuilt here so the new deformer is part of the instances. The root objects collected
        // next can include the deformer itself, which is why the reparenting skips it.
        modelSource.updateModelInstances()

        // ルート直下のものを取得
        val rootChilds = modelSource.allObjects.filter { it.isOnRoot() }

        // 先ほど生成した Root.CRotationDeformerSource 以外、 root 下であるものを、その RootRoot の下に
        rootChilds.forEach { co -> if (co != rootRoot) DeformerCommands.setTargetDeformer(model, co, rootRoot.guid, undo, true) }

        // キーフォーム編集の Undo
        undo += rootRoot.handler.createUndo_forKeyformEdit()

        // キーフォームへの反映
        rootRoot.keyforms.forEach {
            // The scale is multiplied, not replaced. For example, keyform scale 1.0 with endRatio
            // 0.5 becomes 0.5, while the origin is set outright to adjPosition.
            it.scale = it.scale * endRatio
            it.originX = adjPosition.x
            it.originY = adjPosition.y
        }

        // Rebuilt while the objects are still under the scaled deformer. After this they are moved
        // back to the root and the temporary deformer is removed.
        model.source.updateModelInstances()

        // 戻す
        rootChilds.forEach { DeformerCommands.setTargetDeformer(model, it, CDeformerGuid.rootGuid(), undo, true) }

        // 一時的なデフォーマを削除
        undo += modelSource.handler.removeObjects(listOf(rootRoot), model)
    }


    /**
     * 各デフォーマのソースとそのターゲットをつかってマップトする
     *
     * @return キーが子孫を持つ可能性を持つソース、値がそこにつながる子供
     */
    fun groupSourcesByTargetDeformer(): HashMap<CDeformerGuid, ArrayList<ACParameterControllableSource>> {
        // Objects placed directly on the root are listed under the root GUID. Each list keeps the
        // order of allObjects.
        val ret = HashMap<CDeformerGuid, ArrayList<ACParameterControllableSource>>()
        modelSource.allObjects.forEach { co ->
            val guid = co.targetDeformerGuid
            ret.getOrPut(guid) { ArrayList() }.add(co)
        }

        return ret
    }

    /**
     * The default index is rebuilt on every call, so callers that query several deformers should
     * build it once and pass it in.
     */
    fun collectDescendantSources(
        deformer: ACDeformerSource,
        isOnlyDeformer: Boolean,
        indexedSources: Map<CDeformerGuid, ArrayList<ACParameterControllableSource>> = groupSourcesByTargetDeformer(),
        isIncludeRootDeformer: Boolean = false
    ): List<ACParameterControllableSource> {
        // Walks depth first and adds each child before that child's own descendants.
        fun collectDescendantDeformers(
            map: Map<CDeformerGuid, ArrayList<ACParameterControllableSource>>,
            onlyDeformer: Boolean,
            result: ArrayList<ACParameterControllableSource>,
            parent: ACDeformerSource
        ) {
            val children = map[parent.guid]
            if (children != null) {
                for (child in children) {
                    // With onlyDeformer true, non-deformers are left out of the result. Deformers
                    // are still descended into whichever way the flag is set.
                    if (!onlyDeformer || child is ACDeformerSource) {
                        result.add(child)
                    }
                    if (child is ACDeformerSource) {
                        collectDescendantDeformers(map, onlyDeformer, result, child)
                    }
                }
            }
        }

        // 子孫を取得
        val descendants = ArrayList<ACParameterControllableSource>()
        // When isIncludeRootDeformer is true, the starting deformer is appended after all its
        // descendants, as the last element.
        collectDescendantDeformers(indexedSources, isOnlyDeformer, descendants, deformer)

        // 必要なら自己も結果に加える
        return if (isIncludeRootDeformer) descendants + deformer else descendants
    }


    fun buildSourceIndexMap(): Map<ACParameterControllableSource, Int> {
        // The predicate accepts every source, so the numbering covers all sources the iterator
        // visits.
        val iterator = modelSource.SourceIterator<ACParameterControllableSource> { true }
        val sourceIndexMap = HashMap<ACParameterControllableSource, Int>()
        var i = 0
        while (iterator.hasNext()) {
            // Numbers the sources from 0 in iteration order.
            sourceIndexMap[iterator.next()] = i++
        }
        return sourceIndexMap
    }


    // Icon 等のキャッシュ

    /**
     * アイコンのキャッシュを更新する.
     */
    fun updateIcons() {
        // The profiler is started here and stopped at the end, so the whole refresh is measured.
        Profiler.start("update icons")

        for (artMesh in modelSource.allArtMeshes) {
            // Each mesh is handled in its own try, so one failing icon does not stop the others.
            try {
                // icon16 is read and the value discarded right after the cache is cleared. The
                // read is there for its effect on that cache.
                artMesh.clearIconCache()
                artMesh.icon16
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        try {
            modelSource.clearIconCache()
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        Profiler.stop("update icons", 10L)
    }


    /**
     * 一意な名前.
     */
    fun resolveUniqueName(baseNameStr: String): String {
        // 既存の名前のセットを作成
        val nameContainer = modelSource.allObjects.map { it.localName }.toSet()

        // Unlike makeUniqueName, it does not split off a trailing number itself. The search is
        // left to NameUtils, with a lambda that reports which candidates are taken.
        if (!nameContainer.contains(baseNameStr)) return baseNameStr

        // 一意名が見つかるように + 1 2 3 の数値のサフィックスを繰り返す.
        return NameUtils.findUnusedNameSkippingFirst(baseNameStr) { test -> nameContainer.contains(test) }
    }

    /**
     * Covers the whole physics settings set. As removeParameter does, create it before changing
     * the settings.
     */
    fun createPhysicsSettingsUndo(): SimpleUndo = SimpleUndo(
        Messages.getString("CUB3-0823"),
        modelSource.physicsSettingsSourceSet
    )

    /**
     * Covers the whole viewer settings object, created in the same way before changes.
     */
    fun createModelViewerSettingUndo(): SimpleUndo = SimpleUndo(
        Messages.translate("ビューアデータ"),
        modelSource.modelViewerSetting
    )

    /**
     * Covers the whole motion sync settings set.
     */
    fun createMotionSyncSettingUndo(): SimpleUndo = SimpleUndo(
        "MotionSyncSettingSourceSet",
        modelSource.motionSyncSettingSourceSet
    )

    /** モデルの先頭から並べたオブジェクトの順番（GUID → 番号） */
    fun createObjectOrderMap(): Map<CParameterControllableGuid, Int> =
        modelSource.allObjects.withIndex().associate { (index, obj) -> obj.guid to index }

    /** 現在の実行時モデルの描画順をオブジェクトに割り当て直す */
    fun updateDrawOrder() {
        // Does nothing when there is no current instance.
        val model = modelSource.currentInstance ?: return
        // The draw order group is built from the runtime model and then assigned back onto the
        // same model.
        DrawOrderBuilder.assignDrawOrder(DrawOrderBuilder.buildDrawOrderGroup(model), model)
    }

    /** 貼り付けた [objects] の拡張を持ち主に結び付け直す。結び付けは元に戻すものを持たない */
    fun bindExtensions(model: CModel, objects: List<ACParameterControllableSource>): ACUndoable {
        // For each extension, setup with its owner runs before recover. The model instance is
        // reinitialised once, after all objects are done.
        for (obj in objects) {
            for (extension in obj.extensions) {
                extension.setup(obj)
                extension.recover()
            }
        }
        model.reinitModelInstance()
        return GroupUndo("ModelHandler.bindExtensions")
    }

    /**
     * 一時 ID で加えた [parameter] に、名前をもとにした空いている ID を付ける
     */
    fun restoreParameterId(model: CModel, parameter: CParameterSource): ACUndoable {
        // The temporary ID is kept so that undo can put it back.
        val temporaryId = parameter.id
        // Keeps letters, digits and underscores, including non-ASCII letters. For example, "Eye
        // L-1" becomes "EyeL1", and a name with no such characters falls back to "Param".
        val base = parameter.name.filter { it.isLetterOrDigit() || it == '_' }.ifEmpty { "Param" }
        // The free-ID lookup runs while the parameter still holds its temporary ID.
        val restoredId = createId(CParameterId(base))
        parameter.id = restoredId
        model.source.updateModelInstances()
        // The two lambdas set the temporary ID and the restored ID respectively, and each one
        // rebuilds the model instances afterwards.
        return LambdaUndo("Restore Parameter Id", parameter, {
            it.id = temporaryId
            model.source.updateModelInstances()
        }, {
            it.id = restoredId
            model.source.updateModelInstances()
        })
    }

    /** Same as [removeDescendantEmptyParts]: removes the empty parts under [rootPartSource]. */
    fun deleteEmptyParts(rootPartSource: CPartSource): ACUndoable = removeDescendantEmptyParts(rootPartSource)

    /** Same as [removeDescendantEmptyDeformers]: removes the empty deformers under [rootGuid]. */
    fun deleteEmptyDeformers(rootGuid: CDeformerGuid, model: CModel): ACUndoable = removeDescendantEmptyDeformers(rootGuid, model)

    /** Builds the instances of the model again so that they show its sources as they are now. */
    fun refresh() = modelSource.updateModelInstances()

    /** [makeUniqueName] */
    fun createUniqueName(name: String): String = makeUniqueName(name)

    /** デフォーマの GUID ごとの、そのデフォーマを親とするオブジェクト（モデルの並び順） */
    fun getChildrenByDeformer(): Map<CDeformerGuid, List<ACParameterControllableSource>> {
        // Groups objects the same way as groupSourcesByTargetDeformer, but is typed as a read-only
        // Map of Lists.
        val map = HashMap<CDeformerGuid, ArrayList<ACParameterControllableSource>>()
        modelSource.allObjects.forEach { obj ->
            map.getOrPut(obj.targetDeformerGuid) { ArrayList() }.add(obj)
        }
        return map
    }

    /** モーションシンク設定の変更前の状態を保持するアンドゥ */
    fun undoStack(): SimpleUndo = createMotionSyncSettingUndo()

    /** モデルのインスタンスとアイコンのキャッシュをすべて更新する */
    fun updateAll() {
        // The instances are rebuilt before the icons are refreshed.
        modelSource.updateModelInstances()
        updateIcons()
    }
    /**
     * Alias of removeParameter.
     */
    fun deleteParameter(guid: CParameterGuid, table: CParameterSet, isRemoveRelatedObjects: Boolean): GroupUndo =
        removeParameter(guid, table, isRemoveRelatedObjects)

    /**
     * Alias of removeEmptyParameters.
     */
    fun deleteEmptyParameters(pSet: CParameterSet): ACUndoable = removeEmptyParameters(pSet)

    /**
     * Alias of removeEmptyParameterGroups.
     */
    fun deleteEmptyParameterGroups(pSet: CParameterSet): ACUndoable = removeEmptyParameterGroups(pSet)

    /**
     * Passes no index, so the default of -1 from moveParameterToGroup is used.
     */
    fun moveToGroup(parent: CParameterGroup, target: CParameterSource): ACUndoable = moveParameterToGroup(parent, target)
}
