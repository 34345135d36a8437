/*
 * Holds the persisted model: one source set per object kind, parameters and their groups, textures
 * and assorted settings, plus transient links to the open document and to the runtime models built
 * from it. After deserialising or copying, setup must run, because it adds any missing root part
 * or root group and then binds each set to this model; load, create, createNew and reinit all end
 * by calling it. createModelInstance registers runtime models in modelInstances, and
 * updateModelInstances or touch rebuilds them together, while structureVersion only counts
 * structural changes. The contain methods scan objects and keyforms to report which features the
 * model uses.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.core.id.IdManager
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet
import com.telvifen.cubism.doc.model.affecter.ACAffecterSource
import com.telvifen.cubism.doc.model.affecter.CAffecterSourceSet
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.alias.CAliasSourceSet
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.CDeformerSourceSet
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.doc.model.drawable.CDrawableSourceSet
import com.telvifen.cubism.doc.model.drawable.ColorComposition
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathBrushesSetting
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetEnhancementChecker
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSourceSet
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.param.group.CParameterGroupSet
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.model.parts.CPartSourceSet
import com.telvifen.cubism.doc.model.randomPose.CRandomPoseSettingSet
import com.telvifen.cubism.doc.model.texture.CTextureManager
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.ui.guide.CGuidesSetting
import com.telvifen.cubism.doc.modeling.ui.viewer.ModelViewerSetting
import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.graphics.CImageCanvas
import com.telvifen.graphics.CWritableImage
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.serialize.UUSerialize
import com.telvifen.type.CColor
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CFloatColor
import com.telvifen.type.CModelGuid
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CPartGuid
import com.telvifen.type.Guid
import com.telvifen.util.log.AppLogger
import com.telvifen.util.verify.IVerifiable
import com.telvifen.util.verify.VerifyState
import java.io.File
import java.io.IOException

/**
 * モデルの永続データ: パーツのツリー、パラメータとそのグループ、デフォーマ、描画オブジェクト、
 * アフェクタ、エイリアス、テクスチャ、物理演算などの設定。
 *
 * 実行時のモデル（[CModel]）は [createModelInstance] で作る。作ったインスタンスは覚えておき、
 * 構成を変えたら [updateModelInstances] で作り直させる。読み込みと書き出しはシリアライズ
 * （[load] / [saveModel]）で行い、読み込んだ後は [setup] で各部を結ぶ。
 */
@SerializableClass
class CModelSource() : ICopyable, IVerifiable {

    /**
     * reinit replaces the GUID with a fresh one when it copies in duplicate mode and keeps it
     * otherwise.
     */
    @Serialize
    var guid: CModelGuid = CModelGuid()

    @Serialize
    @get:JvmName("name_")
    @set:JvmName("name_")
    var name: String = ""

    @Serialize
    @get:JvmName("canvas_")
    @set:JvmName("canvas_")
    var canvas: CImageCanvas = CImageCanvas(DEFAULT_CANVAS_WIDTH, DEFAULT_CANVAS_HEIGHT)

    /** 書き出しの対象のバージョン */
    @Serialize
    @get:JvmName("targetVersion_")
    @set:JvmName("targetVersion_")
    var targetVersion: CETargetVersion.Version = CETargetVersion.Version.UNSELECTED

    /** 最後に編集したエディタが対応していた最新のバージョン */
    @Serialize
    var latestVersionOfLastModeler: CETargetVersion.Version? = null

    @Serialize
    val partSourceSet: CPartSourceSet = CPartSourceSet()

    @Serialize
    val deformerSourceSet: CDeformerSourceSet = CDeformerSourceSet()

    @Serialize
    val drawableSourceSet: CDrawableSourceSet = CDrawableSourceSet()

    @Serialize
    val affecterSourceSet: CAffecterSourceSet = CAffecterSourceSet()

    @Serialize
    val aliasSourceSet: CAliasSourceSet = CAliasSourceSet()

    @Serialize
    @get:JvmName("parameterSourceSet_")
    val parameterSourceSet: CParameterSourceSet = CParameterSourceSet()

    @Serialize
    @get:JvmName("parameterGroupSet_")
    val parameterGroupSet: CParameterGroupSet = CParameterGroupSet()

    @Serialize
    @get:JvmName("textureManager_")
    val textureManager: CTextureManager = CTextureManager()

    fun getTextureManager(): CTextureManager = textureManager

    /** デフォルトのキーフォームを編集できないようにロックしているか */
    @Serialize
    @set:JvmName("defaultKeyformLocked_")
    var isDefaultKeyformLocked: Boolean = false

    fun setDefaultKeyformLocked(locked: Boolean) {
        isDefaultKeyformLocked = locked
    }

    @Serialize
    @get:JvmName("physicsSettingsSourceSet_")
    var physicsSettingsSourceSet: CPhysicsSettingsSourceSet = CPhysicsSettingsSourceSet()

    @Serialize
    var motionSyncSettingSourceSet: CMotionSyncSettingSourceSet = CMotionSyncSettingSourceSet()

    @Serialize
    var modelViewerSetting: ModelViewerSetting = ModelViewerSetting()

    @Serialize
    val artPathBrushesSetting: CArtPathBrushesSetting = CArtPathBrushesSetting()

    @Serialize
    @get:JvmName("randomPoseSetting_")
    val randomPoseSetting: CRandomPoseSettingSet = CRandomPoseSettingSet()

    @Serialize
    val modelInfo: CModelInfo = CModelInfo()

    /** 編集の目安にするガイド */
    @Serialize
    val guides: CGuidesSetting = CGuidesSetting()

    /** 互換などの追加の設定（キーごと） */
    @Serialize
    val modelOptions: HashMap<String, Any> = HashMap()

    /** 文書として編集しないモデル（プレビュー用など）では false */
    @DontSerialize
    @Transient
    var isEditable: Boolean = true

    /** このモデルを開いている文書 */
    @DontSerialize
    @Transient
    var document: CModelingDocument? = null

    /** このモデルから作った実行時のモデル */
    @DontSerialize
    @Transient
    val modelInstances: ArrayList<CModel> = ArrayList()

    /** 構成（オブジェクトの追加・削除）が変わるたびに増える */
    @DontSerialize
    @Transient
    var structureVersion: Int = 0
        /**
         * Only notifyStructureChanged increments the counter, and because it is transient and
         * reinit does not copy it, a loaded or copied model starts again at 0.
         */
        private set

    /**
     * The handler getter creates this on first use; since it is not serialised or copied, each
     * loaded or copied model gets its own handler.
     */
    @DontSerialize
    @Transient
    private var _handler: ModelHandler? = null

    /**
     * [name] のモデル。ルートパーツとルートのパラメータグループを持つ。
     *
     * @param isEditable 文書として編集しないモデルでは false
     */
    constructor(name: String, isEditable: Boolean = true) : this() {
        this.name = name
        this.isEditable = isEditable
        // Only this constructor adds the roots directly; the no-argument one leaves the sets empty
        // until setup or reinit calls createRoots.
        createRoots()
    }

    private fun createRoots() {
        // Roots are added only when missing, so repeated calls from setup and reinit leave an
        // existing root untouched.
        if (partSourceSet[CPartGuid.rootGuid()] == null) {
            partSourceSet.add(CPartSource.create(ROOT_PART_NAME, null, CPartId.rootId(), CPartGuid.rootGuid()))
        }
        if (parameterGroupSet[CParameterGroupGuid.rootGuid()] == null) {
            parameterGroupSet.add(CParameterGroup(ROOT_GROUP_NAME, CParameterGroupId.rootId(), CParameterGroupGuid.rootGuid()))
        }
    }

    fun getName(): String = name

    fun getTargetVersion(): CETargetVersion.Version = targetVersion

    fun getCanvas(): CImageCanvas = canvas

    @get:JvmName("handler_")
    val handler: ModelHandler
        get() = _handler ?: ModelHandler(this).also { _handler = it }

    fun getHandler(): ModelHandler = handler

    fun getParameterSourceSet(): CParameterSourceSet = parameterSourceSet

    fun getParameterGroupSet(): CParameterGroupSet = parameterGroupSet

    fun getPhysicsSettingsSourceSet(): CPhysicsSettingsSourceSet = physicsSettingsSourceSet

    fun getRandomPoseSetting(): CRandomPoseSettingSet = randomPoseSetting

    /** 最後に作った実行時のモデル */
    @set:JvmName("currentInstance_")
    var currentInstance: CModel?
        get() = modelInstances.lastOrNull()
        /** 入れた実行時のモデルを一覧の最後に移して、今のものにする */
        set(value) {
            // Assigning null is ignored; a non-null value is moved to the end of modelInstances,
            // which is exactly what the getter reads back.
            if (value != null) setCurrentInstance(value)
        }

    //------------------------------------------------------------
    // roots and objects
    //------------------------------------------------------------

    @get:JvmName("rootPart_")
    val rootPart: CPartSource
        get() = partSourceSet[CPartGuid.rootGuid()] ?: throw IllegalStateException("no root part in $name")

    fun getRootPart(): CPartSource = rootPart

    /**
     * Like rootPart, this throws IllegalStateException instead of returning null; createRoots, run
     * by setup and by the named constructor, puts the root in place.
     */
    val rootParameterGroup: CParameterGroup
        get() = parameterGroupSet[CParameterGroupGuid.rootGuid()] ?: throw IllegalStateException("no root parameter group in $name")

    @get:JvmName("allParts_")
    val allParts: List<CPartSource>
        get() = partSourceSet.sources

    fun getAllParts(): List<CPartSource> = allParts

    val allDeformers: List<ACDeformerSource>
        get() = deformerSourceSet.sources

    val allDrawables: List<ACDrawableSource>
        get() = drawableSourceSet.sources

    val allArtMeshes: List<CArtMeshSource>
        get() = drawableSourceSet.sources.filterIsInstance<CArtMeshSource>()

    val allArtPaths: List<CArtPathSource>
        get() = drawableSourceSet.sources.filterIsInstance<CArtPathSource>()

    val allAffecters: List<ACAffecterSource>
        get() = affecterSourceSet.sources

    val allGlues: List<CGlueSource>
        get() = affecterSourceSet.sources.filterIsInstance<CGlueSource>()

    val allAliases: List<CAliasSource>
        get() = aliasSourceSet.sources

    /** パラメータで形を変えるすべてのオブジェクト（パーツ・デフォーマ・描画オブジェクト・アフェクタ・エイリアス） */
    @get:JvmName("allObjects_")
    val allObjects: List<ACParameterControllableSource>
        get() = allParts + allDeformers + allDrawables + allAffecters + allAliases

    /**
     * Each access concatenates the five lists into a new list in the order parts, deformers,
     * drawables, affecters, aliases, so loops that read it repeatedly rebuild it every time.
     */
    fun getAllObjects(): List<ACParameterControllableSource> = allObjects

    /** GUID からオブジェクトを引く表 */
    val allObjectMap: Map<Guid, ACParameterControllableSource>
        get() = allObjects.associateBy { it.guid }

    @get:JvmName("allParameters_")
    val allParameters: List<CParameterSource>
        get() = parameterSourceSet.sources

    fun getAllParameters(): List<CParameterSource> = allParameters

    @get:JvmName("allPhysicsSettings_")
    val allPhysicsSettings: List<CPhysicsSettingsSource>
        get() = physicsSettingsSourceSet.sources

    fun getAllPhysicsSettings(): List<CPhysicsSettingsSource> = allPhysicsSettings

    val allMotionSyncSettings: List<CMotionSyncSettingSource>
        get() = motionSyncSettingSourceSet.sources

    /** [guid] のオブジェクト（どの種類でも） */
    fun getObject(guid: Guid?): ACParameterControllableSource? {
        if (guid == null) return null
        // Each set is tried in turn and the first hit wins, so a GUID present in two sets resolves
        // to the earlier kind in this order.
        return partSourceSet[guid] ?: deformerSourceSet[guid] ?: drawableSourceSet[guid] ?: affecterSourceSet[guid] ?: aliasSourceSet[guid]
    }

    /** ID が [id] のオブジェクト */
    fun getObject(id: CParameterControllableId): ACParameterControllableSource? = allObjects.firstOrNull { it.id == id }

    /** ID の文字列が [idString] のオブジェクト */
    fun getObject(idString: String): ACParameterControllableSource? = allObjects.firstOrNull { it.id.idString == idString }

    fun getPartSource(guid: Guid?): CPartSource? = partSourceSet[guid]

    fun getDeformerSource(guid: Guid?): ACDeformerSource? = deformerSourceSet[guid]

    /**
     * The search runs by id across every kind before the cast, so an id that belongs to a
     * non-deformer gives null.
     */
    fun getDeformerSource(id: CDeformerId): ACDeformerSource? = getObject(id) as? ACDeformerSource

    fun getDrawableSource(guid: Guid?): ACDrawableSource? = drawableSourceSet[guid]

    /** The drawable with the id [id], or null. */
    fun getDrawableSource(id: com.telvifen.cubism.doc.model.id.CDrawableId): ACDrawableSource? = getObject(id) as? ACDrawableSource

    fun getArtMeshSource(guid: Guid?): CArtMeshSource? = drawableSourceSet[guid] as? CArtMeshSource

    /**
     * モデルのオブジェクトをパーツのツリーの順（深さ優先・親が先）に、[filter] に合うものだけたどる。
     */
    inner class SourceIterator<T : ACParameterControllableSource>(private val filter: (T) -> Boolean) : Iterator<T> {
        private val items: Iterator<T>

        init {
            // Descendants are collected and filtered once, when the iterator is created, so later
            // changes to the tree are not seen by it.
            @Suppress("UNCHECKED_CAST")
            items = rootPart.getAllDescendant(true).mapNotNull { it as? T }.filter(filter).iterator()
        }

        override fun hasNext(): Boolean = items.hasNext()

        override fun next(): T = items.next()
    }

    //------------------------------------------------------------
    // setup, instances
    //------------------------------------------------------------

    /** 各部をこのモデルに結ぶ（読み込み・複製の後に呼ぶ） */
    fun setup() {
        // createRoots runs before any set is bound, so the root part and root group are present
        // when each set's setup sees this model.
        createRoots()
        partSourceSet.setup(this)
        deformerSourceSet.setup(this)
        drawableSourceSet.setup(this)
        affecterSourceSet.setup(this)
        aliasSourceSet.setup(this)
        parameterSourceSet.setup(this)
        parameterGroupSet.setup(this)
        modelInfo.setup(this)
        textureManager.setup(this)
    }

    /** このモデルの実行時のモデルを作る */
    fun createModelInstance(): CModel {
        // The new instance is appended, so it is currentInstance until another is created or moved
        // to the end.
        val model = CModel(this)
        modelInstances.add(model)
        return model
    }

    /** 作った実行時のモデルをすべてこのモデルに合わせて作り直す */
    fun updateModelInstances() {
        // Iterating a snapshot keeps the loop working even if a rebuild changes modelInstances.
        modelInstances.toList().forEach { it.reinitModelInstance() }
    }

    /** デフォーマーの親子（変形の木）が変わったあと、実行時のモデルを作り直す */
    fun updateTransformNode() = updateModelInstances()

    /** [obj] をその種類の一覧に加える（既にあれば何もしない） */
    fun registerObject(obj: ACParameterControllableSource) {
        // Unknown kinds throw here, whereas unregisterObject ignores them.
        when (obj) {
            is CPartSource -> partSourceSet.add(obj)
            is ACDeformerSource -> deformerSourceSet.add(obj)
            is ACDrawableSource -> drawableSourceSet.add(obj)
            is ACAffecterSource -> affecterSourceSet.add(obj)
            is CAliasSource -> aliasSourceSet.add(obj)
            else -> throw IllegalStateException("illegal_state : ${obj.javaClass.simpleName}")
        }
    }

    /** [obj] をその種類の一覧から除く */
    fun unregisterObject(obj: ACParameterControllableSource) {
        when (obj) {
            is CPartSource -> partSourceSet.remove(obj)
            is ACDeformerSource -> deformerSourceSet.remove(obj)
            is ACDrawableSource -> drawableSourceSet.remove(obj)
            is ACAffecterSource -> affecterSourceSet.remove(obj)
            is CAliasSource -> aliasSourceSet.remove(obj)
        }
    }

    /** 作った実行時のモデルのパラメータを、値を保ったままこのモデルのパラメータに合わせる */
    fun updateParamInstanceKeepValue() {
        modelInstances.forEach { it.parameterSet.setup(this) }
    }

    /** 作った実行時のモデルのパラメータを、このモデルのパラメータに合わせて作り直す */
    fun updateParamInstance() {
        modelInstances.forEach { it.parameterSet.setup(this) }
    }

    /** 構成が変わったことを記録する */
    fun notifyStructureChanged() {
        // This is only a counter bump; it does not rebuild runtime models, which touch does as
        // well.
        structureVersion++
    }

    /**
     * 表示・ロックが変わったことを記録する。階層の表示・ロック（[ACParameterControllableSource.isVisibleInHierarchy],
     * [ACParameterControllableSource.isLockedInHierarchy]）は読むたびにソースから求める。
     */
    fun updateVisibleAndLockHierarchy() = notifyStructureChanged()

    /** オブジェクトのアイコンの覚えを捨てる */
    fun clearIconCache() {
        // Only art meshes have their icon caches cleared.
        allArtMeshes.forEach { it.clearIconCache() }
    }

    /** 実行時のモデルを手放す */
    fun dispose() {
        // The runtime models are only forgotten; unlike CModel.dispose, this does not detach their
        // children or clear their instance maps.
        modelInstances.clear()
        document = null
    }

    /** すべての ID を [idRegistry] に登録する（重なりを避けて新しい ID を作るため） */
    fun setupIdMap(idRegistry: IdManager) {
        // Ids of objects, parameters, parameter groups and physics settings go into the registry,
        // so new ids can avoid all four kinds.
        allObjects.forEach { idRegistry.addExistingId(it.id) }
        parameterSourceSet.forEach { idRegistry.addExistingId(it.id) }
        parameterGroupSet.forEach { idRegistry.addExistingId(it.id) }
        allPhysicsSettings.forEach { idRegistry.addExistingId(it.id) }
    }

    //------------------------------------------------------------
    // features used
    //------------------------------------------------------------

    private val allKeyforms: Sequence<ACForm>
        get() = allObjects.asSequence().flatMap { it.keyforms.asSequence() }

    /**
     * A keyform counts when its multiply colour differs from (1, 1, 1) in any of r, g or b under
     * exact float comparison; alpha is not compared.
     */
    fun containMultiplyColor(): Boolean = allKeyforms.any { !isSameColor(it.multiplyColor, 1f, 1f, 1f) }

    /**
     * The same test against (0, 0, 0): any keyform whose screen colour is not exactly black in r,
     * g and b counts.
     */
    fun containScreenColor(): Boolean = allKeyforms.any { !isSameColor(it.screenColor, 0f, 0f, 0f) }

    private fun isSameColor(c: CFloatColor, r: Float, g: Float, b: Float): Boolean = c.r == r && c.g == g && c.b == b

    /**
     * && binds tighter than ||, so a drawable counts when its colour composition is not NORMAL,
     * ADD or MULTIPLY, or when its alpha composition is not OVER; for example, ADD with OVER does
     * not count. Parts count only with offscreen on and a non-default composition.
     */
    fun containAdvancedBlend(): Boolean =
        allDrawables.any { it.colorComposition != ColorComposition.NORMAL && it.colorComposition != ColorComposition.ADD && it.colorComposition != ColorComposition.MULTIPLY || it.alphaComposition != AlphaComposition.OVER } ||
            allParts.any { it.useOffscreen && (it.colorComposition != ColorComposition.NORMAL || it.alphaComposition != AlphaComposition.OVER) }

    fun containAlias(): Boolean = aliasSourceSet.size > 0

    fun containArtPath(): Boolean = allArtPaths.isNotEmpty()

    /**
     * Inversion only counts where there is a clip list to invert.
     */
    fun containInvertClippingObject(): Boolean =
        allDrawables.any { it.invertClippingMask && it.clipGuidList.isNotEmpty() } ||
            allParts.any { it.invertClippingMask && it.clipGuidList.isNotEmpty() }

    /**
     * Any object with at least one morph target in its keyform set counts.
     */
    fun containMorphTarget(): Boolean = allObjects.any { it.keyformMorphTargetSet.morphTargets.isNotEmpty() }

    fun containMorphTargetEnhancement(): Boolean = MorphTargetEnhancementChecker.hasEnhancedMorphTarget(this)

    fun containMotionSyncSetting(): Boolean = allMotionSyncSettings.isNotEmpty()

    /** 取り込みなどでモデルを編集している間 true */
    @Transient
    var modelEditing = false

    /** 補正が必要なモーションシンク設定を持つか (補正は写しで試し、設定そのものは変えない) */
    fun containMotionSyncSettingNeedCorrection(): Boolean {
        // The copy's modelSource is set to this model before correction so the copy can resolve
        // this model's parameters; the result is true when correctSetting returns any entry.
        val copy = motionSyncSettingSourceSet.deepCopy(CopyParam.backupParam)
        copy.modelSource = this
        return copy.correctSetting(shouldCorrectSyncParameters = true, shouldCorrectOpenJawThreshold = true).isNotEmpty()
    }

    /**
     * True as soon as one part renders offscreen, whatever its compositions.
     */
    fun containOffscreenRendering(): Boolean = allParts.any { it.useOffscreen }

    fun containQuadTransformObject(): Boolean = allDeformers.any { it is CWarpDeformerSource && it.isQuadTransform }

    /** マスクに使われている描画オブジェクト */
    fun getExportClippers(): List<ACDrawableSource> {
        // Every GUID used as a clip by drawables, parts or aliases goes into one set; the result
        // keeps drawables found in it, in drawable-set order and without duplicates.
        val guids = (allDrawables.flatMap { it.clipGuidList } + allParts.flatMap { it.clipGuidList } + allAliases.flatMap { it.clipGuidList }).toSet()
        return allDrawables.filter { it.guid in guids }
    }

    //------------------------------------------------------------
    // verify
    //------------------------------------------------------------

    /**
     * 壊れたつながりを直す: 親の無いオブジェクトはルートパーツの子にし、モデルに無い子の GUID は
     * 除き、ターゲットのデフォーマが無ければルートにする。
     */
    override fun verify(checkFile: Boolean, state: VerifyState) {
        // setup runs first, so every set is bound and both roots exist before links are checked.
        setup()
        val root = rootPart
        for (obj in allObjects) {
            if (obj === root) continue
            val parent = obj.parent
            // An object counts as orphaned when its parent is null or when its parent does not
            // list it; in both cases it is added under the root, not back under its old parent.
            if (parent == null || !parent.childGuids.contains(obj.guid)) {
                AppLogger.error("Recovered : $obj has no parent part")
                root.addChild(obj)
            }
            // The root deformer GUID is always accepted; any other GUID with no deformer source
            // resets the object to the root.
            if (obj.targetDeformerGuid != CDeformerGuid.rootGuid() && getDeformerSource(obj.targetDeformerGuid) == null) {
                AppLogger.error("Recovered : target deformer of $obj is missing")
                obj.targetDeformerGuid = CDeformerGuid.rootGuid()
            }
        }
        for (part in allParts) {
            // This runs after the loop above, so children just added to the root are real objects
            // and survive; GUIDs that match no object of any kind are dropped and logged.
            part.childGuids.removeAll { guid ->
                (getObject(guid) == null).also { if (it) AppLogger.error("Recovered : missing child $guid in $part") }
            }
        }
        parameterSourceSet.verify(checkFile, state)
        parameterGroupSet.verify(checkFile, state)
        randomPoseSetting.verify()
        // modelInfo.update runs last, after setup has linked it, and drops effect-group entries
        // for parameters that no longer exist.
        modelInfo.update()
    }

    //------------------------------------------------------------
    // copy, file
    //------------------------------------------------------------

    override fun deepCopy(param: CopyParam): CModelSource {
        val ret = CModelSource()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? CModelSource ?: throw IllegalStateException("reinit type mismatch : $source")
        // Only the model GUID is decided here; object GUIDs are left to each set's reinit, which
        // receives the same param.
        guid = if (param.isDuplicate()) CModelGuid() else src.guid
        name = src.name
        canvas = src.canvas.deepCopy(param)
        targetVersion = src.targetVersion
        latestVersionOfLastModeler = src.latestVersionOfLastModeler
        partSourceSet.reinit(src.partSourceSet, param)
        deformerSourceSet.reinit(src.deformerSourceSet, param)
        drawableSourceSet.reinit(src.drawableSourceSet, param)
        affecterSourceSet.reinit(src.affecterSourceSet, param)
        aliasSourceSet.reinit(src.aliasSourceSet, param)
        parameterSourceSet.reinit(src.parameterSourceSet, param)
        // The group set keeps the copy's own root group, which takes the entries of the source's.
        createRoots()
        parameterGroupSet.reinit(src.parameterGroupSet, param)
        rootParameterGroup.reinit(src.rootParameterGroup, param)
        textureManager.reinit(src.textureManager, param)
        // These three settings are replaced by fresh deep copies rather than reinitialised in
        // place, so anything still holding the old objects keeps the old content.
        physicsSettingsSourceSet = src.physicsSettingsSourceSet.deepCopy(param) as CPhysicsSettingsSourceSet
        motionSyncSettingSourceSet = src.motionSyncSettingSourceSet.deepCopy(param) as CMotionSyncSettingSourceSet
        modelViewerSetting = src.modelViewerSetting.deepCopy(param) as ModelViewerSetting
        artPathBrushesSetting.reinit(src.artPathBrushesSetting, param)
        randomPoseSetting.reinit(src.randomPoseSetting, param)
        modelInfo.reinit(src.modelInfo, param)
        // The modeling guides are emptied first and then filled from the source.
        guides.guidesModeling.clear()
        guides.reinit(src.guides, param)
        // Only the map is new; its values are the same objects the source holds.
        modelOptions.clear()
        modelOptions.putAll(src.modelOptions)
        isDefaultKeyformLocked = src.isDefaultKeyformLocked
        // setup rebinds every set to this model and points modelInfo at this model instead of the
        // source's.
        setup()
    }

    /** [file] に書き出す */
    fun saveModel(file: File, obfuscate: Boolean = false): Boolean = UUSerialize.serializeToFile(file, this, FILE_FORMAT_VERSION)

    override fun toString(): String = "CModelSource($name)"

    companion object {
        const val DEFAULT_CANVAS_WIDTH = 1000
        const val DEFAULT_CANVAS_HEIGHT = 2000
        const val ROOT_PART_NAME = "Root Part"
        const val ROOT_GROUP_NAME = "Root Parameter Group"

        /** 書き出すファイルの形式のバージョン */
        const val FILE_FORMAT_VERSION = 1L

        /** [file] から読み込む（各部を結んだ状態で返す） */
        @Throws(IOException::class)
        fun load(file: File): CModelSource {
            // Any exception from deserialising, not only an IO error, is rethrown as IOException
            // carrying the path and the original cause.
            val obj = try {
                UUSerialize.deserializeFromFile(file)
            } catch (e: Exception) {
                throw IOException("cannot read model : ${file.path}", e)
            }
            // A file that reads without error but holds another type is also reported as
            // IOException.
            val source = obj as? CModelSource ?: throw IOException("not a model file : ${file.path}")
            source.setup()
            // the textures of the drawables are not saved: they are made again from the model images
            source.textureManager.reinitModelTextureInput()
            return source
        }

        fun fromFile(file: File): CModelSource = load(file)

        /** 名前 [name]・キャンバス [width] x [height] の空のモデル */
        fun create(name: String, width: Int = DEFAULT_CANVAS_WIDTH, height: Int = DEFAULT_CANVAS_HEIGHT): CModelSource {
            // The named constructor already adds the roots; the canvas is replaced afterwards, and
            // setup then binds every set.
            val source = CModelSource(name)
            source.canvas = CImageCanvas(width, height)
            source.setup()
            return source
        }

        /** 新しいモデルの元になるモデル */
        fun defaultTemplate(): CModelSource = create(DEFAULT_NAME)

        /**
         * [template] を写した新しいモデル（キャンバス [width] x [height]）。オブジェクトは GUID を保って
         * 写す（ルートパーツ・ルートグループの GUID は決まっている）ので、新しくするのはモデルの GUID だけ。
         */
        fun createNew(template: CModelSource, width: Int, height: Int): CModelSource {
            val param = CopyParam(CopyParam.CopyMode.DUPLICATE)
            // DUPLICATE mode makes reinit assign a new model GUID; the non-null assertion throws
            // if runWithPostProcess returns null.
            val source = param.runWithPostProcess { template.deepCopy(param) }!!
            source.canvas = CImageCanvas(width, height)
            source.setup()
            return source
        }

        const val DEFAULT_NAME = "New Model"
    }

    /** 中身が変わったことを記録し、作った実行時のモデルを作り直す */
    fun touch() {
        // The change is counted first, then every runtime model is rebuilt.
        notifyStructureChanged()
        updateModelInstances()
    }

    /**
     * 描画オブジェクトを一つずつ [width] x [height] の [backgroundColor] の上に描き、それぞれを一枚の
     * レイヤーにした PSD（先のオブジェクトほど下）。[prepare] は描く前に一時的なモデルに手を加える。
     */
    fun getRenderedPsd(
        width: Int,
        height: Int,
        parameterSet: com.telvifen.cubism.doc.model.param.CParameterSet,
        backgroundColor: com.telvifen.type.CColor,
        prepare: (CModel) -> Unit,
        cb: com.telvifen.util.async.ActionCallback
    ): com.telvifen.graphics.psd.CPsdDocument {
        // The PSD is at least 1 x 1, while rendering below still uses the given width and height.
        val document = com.telvifen.graphics.psd.CPsdDocument.create(maxOf(width, 1), maxOf(height, 1), 4, false)
        // The temporary model sits in modelInstances only while the PSD is built; dispose in
        // finally removes it even when rendering throws.
        val model = createModelInstance()
        try {
            model.parameterSet.setValuesById(parameterSet)
            prepare(model)
            // The layers go from the back to the front, in the draw order of the model as drawn.
            com.telvifen.cubism.view.ModelUpdater.updateAppearance(model, ModelingSelectionState(null), null)
            // Hidden drawables are dropped and the rest sorted by the runtime relativeDrawOrder
            // computed by updateAppearance above; a drawable without an instance sorts as 0, and
            // because the sort is stable, ties keep drawable-set order.
            val drawables = allDrawables.filter { it.isVisible }.sortedBy { model.getDrawable(it.guid)?.relativeDrawOrder ?: 0 }
            // The total is at least 1, so progress has a non-zero range even when no drawable is
            // visible.
            cb.setTotal(maxOf(drawables.size, 1))
            drawables.forEachIndexed { i, drawable ->
                ModelImageRenderer.renderModel(model, width, height, backgroundColor, setOf(drawable.guid)) {
                    com.telvifen.cubism.view.ModelUpdater.updateAppearance(it, ModelingSelectionState(null), null)
                }?.let { image ->
                    val rect = com.telvifen.type.CRect(0, 0, width, height)
                    document.addLayer(com.telvifen.graphics.psd.tree.ImageNode(drawable.nameOrIdString, image, rect, com.telvifen.graphics.psd.layer.BlendMode.Normal).layer)
                }
                cb.setValue(i + 1)
            }
        } finally {
            model.dispose()
        }
        return document
    }
    /** [model] を実行時のモデルの最後に置き、[currentInstance] にする */
    fun setCurrentInstance(model: CModel) {
        // Removing first means a model already in the list is moved to the end instead of
        // appearing twice, and one not yet in it is simply appended.
        modelInstances.remove(model)
        modelInstances.add(model)
    }


    /** すべてのオブジェクト（パーツとその中のもの）の表示を [visible] にする */
    fun setAllPartsVisible(visible: Boolean) {
        // Visibility is set on objects of every kind, not only parts, and structureVersion is then
        // bumped.
        allObjects.forEach { it.setVisible(visible) }
        updateVisibleAndLockHierarchy()
    }

    /** このモデルを [parameterSet] の値で [width] x [height] の大きさに、[backgroundColor] の上に描いた画像 */
    fun getRenderedImage(width: Int, height: Int, parameterSet: CParameterSet, backgroundColor: CColor): CWritableImage? =
        ModelImageRenderer.renderSolidImageOnCurrentFrameBackground(this, width, height, parameterSet, backgroundColor)

    /**
     * このモデルを [parameterSet] の値で、[view] のドキュメントの大きさに透明な背景の上に描いた画像。
     * 描き終えると [onProgress] に 1 を渡す。
     */
    fun getRenderedImage(view: CEViewContext, parameterSet: CParameterSet, onProgress: (Float) -> Unit): CWritableImage? {
        val size = view.documentSize
        // The background is fully transparent, and progress jumps straight to 1 after the single
        // render.
        val image = getRenderedImage(size.width, size.height, parameterSet, CColor(0f, 0f, 0f, 0f))
        onProgress(1f)
        return image
    }
}
