/*
 * Builds and holds the runtime objects for one CModelSource: one instance per source object, keyed
 * by GUID in the source's object order and attached under this entity in the shape of the part
 * tree. Parameter values live in parameterSet, and lastUpdatedParameterSet and lastUpdatedTimeMSec
 * record the previous update. When the source's structure changes, reinitModelInstance re-syncs
 * both parameter sets and rebuilds the instance map, reusing instances whose source object is
 * unchanged. dispose removes the model from its source's instance list and drops every instance.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.animation.formAnimation.FormAnimationHandler
import com.telvifen.cubism.doc.model.affecter.ACAffecter
import com.telvifen.cubism.doc.model.alias.CAlias
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.parts.CPart
import com.telvifen.cubism.doc.webSocket.AppModelUidProvider
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.rendering.RenderType
import com.telvifen.type.CColor
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPartGuid
import com.telvifen.type.Guid

/**
 * モデルの実行時のインスタンス: パラメータの値（[parameterSet]）と、モデルのオブジェクトごとの
 * インスタンス（補間・変形したフォームを持つ）。
 *
 * シーングラフの節で、ルートパーツのインスタンスを子に持ち、パーツのインスタンスはその子の
 * インスタンスを子に持つ。[reinitModelInstance] でモデルの構成に合わせて作り直す（パラメータの
 * 値は保つ）。
 */
class CModel(source: CModelSource) : GEntity(source.name) {

    /** 用途（描画のしかたや更新のしかたを変える） */
    enum class ModelInstanceType {
        MODELING,
        ANIMATION
    }

    /**
     * Each property getter gets a JVM name with a trailing underscore so it does not clash with
     * the explicit Java-style getter that follows it; both return the same value.
     */
    @get:JvmName("source_")
    val source: CModelSource = source

    fun getSource(): CModelSource = source

    /** パラメータの現在値 */
    @get:JvmName("parameterSet_")
    val parameterSet: CParameterSet = CParameterSet(source)

    fun getParameterSet(): CParameterSet = parameterSet

    /** 直前の更新に使ったパラメータの値 */
    private val lastUpdatedParameterSet: CParameterSet = CParameterSet(source)

    fun getLastUpdatedParameterSet(): CParameterSet = lastUpdatedParameterSet

    /** 直前の更新の時刻（ミリ秒） */
    @set:JvmName("lastUpdatedTimeMSec_")
    var lastUpdatedTimeMSec: Long = 0L

    fun setLastUpdatedTimeMSec(time: Long) {
        lastUpdatedTimeMSec = time
    }

    var modelInstanceType: ModelInstanceType = ModelInstanceType.MODELING

    /** 描画のしかた */
    @get:JvmName("renderType_")
    @set:JvmName("renderType_")
    var renderType: RenderType = RenderType.NORMAL

    fun getRenderType(): RenderType = renderType

    /** 描画オブジェクトに掛ける色 */
    @get:JvmName("baseColor_")
    @set:JvmName("baseColor_")
    var baseColor: CColor = CColor(1f, 1f, 1f, 1f)

    fun getBaseColor(): CColor = baseColor

    /** 描画順 1 あたりの奥行きのずれ（0 なら奥行きを付けない） */
    @get:JvmName("z_offset_")
    @set:JvmName("z_offset_")
    var z_offset: Float = 0f

    fun getZ_offset(): Float = z_offset

    /** パーツの表示・非表示を描画オブジェクトにも及ぼす */
    @get:JvmName("syncWithPartSourceVisibility_")
    @set:JvmName("syncWithPartSourceVisibility_")
    var syncWithPartSourceVisibility: Boolean = true

    fun getSyncWithPartSourceVisibility(): Boolean = syncWithPartSourceVisibility

    /** アートメッシュを細分化して描く */
    @get:JvmName("subDivisionEnabled_")
    @set:JvmName("subDivisionEnabled_")
    var subDivisionEnabled: Boolean = false

    fun getSubDivisionEnabled(): Boolean = subDivisionEnabled

    /** 外部のアプリがこのモデルを指す識別子 (each model instance has its own, as a moc3 track has) */
    @get:JvmName("externalAppModelUID_")
    @set:JvmName("externalAppModelUID_")
    var externalAppModelUID: String? = AppModelUidProvider.createUid()

    fun getExternalAppModelUID(): String? = externalAppModelUID

    /**
     * The handler is created on first access with this model, and later accesses return that same
     * handler.
     */
    @get:JvmName("formAnimationHandler_")
    val formAnimationHandler: FormAnimationHandler by lazy { FormAnimationHandler(this) }

    fun getFormAnimationHandler(): FormAnimationHandler = formAnimationHandler

    /**
     * A LinkedHashMap keeps the order of source.allObjects (parts, deformers, drawables,
     * affecters, aliases), which is the order every allXxx list below returns.
     */
    private val instances = LinkedHashMap<Guid, ACParameterControllable>()

    /**
     * This block must stay below the instances field, because Kotlin runs initialisers from top to
     * bottom and buildInstances would otherwise find the map not yet created.
     */
    init {
        buildInstances()
    }

    //------------------------------------------------------------
    // instances
    //------------------------------------------------------------

    /**
     * オブジェクトごとのインスタンスを作り、パーツのツリーの通りにつなぐ。
     */
    private fun buildInstances() {
        // The old root is detached first, so no stale child survives a rebuild.
        getChildren().removeAll()
        // 残るオブジェクトのインスタンスは作り直さずに結び直す（インスタンスを持ったまま
        // updateModelInstances を呼ぶところがある）
        val previous = HashMap(instances)
        instances.clear()
        for (obj in source.allObjects) {
            // An instance is reused only when it was built from this exact source object, compared
            // by identity; an object replaced under the same GUID gets a fresh instance.
            val old = previous[obj.guid]?.takeIf { it.source === obj }
            // Reused instances lose their children before the relinking below; otherwise every
            // rebuild would attach the same children again.
            old?.getChildren()?.removeAll()
            old?.let { obj.reinitInstance(it) }
            instances[obj.guid] = old ?: obj.createInstance(this)
        }
        // Without a root part instance nothing is attached to this entity, although the map is
        // still filled.
        val root = instances[CPartGuid.rootGuid()] ?: return
        getChildren().add(root)
        for (part in source.allParts) {
            val partInstance = instances[part.guid] ?: continue
            for (childGuid in part.childGuids) {
                val child = instances[childGuid] ?: continue
                // Skipping the root keeps a part that lists it as a child from creating a cycle;
                // child GUIDs with no instance are skipped silently.
                if (child !== root) partInstance.getChildren().add(child)
            }
        }
    }

    /**
     * モデルの構成に合わせてインスタンスを作り直す。パラメータの値は保つ（新しいパラメータは既定値）。
     */
    fun reinitModelInstance() {
        // Both sets are synced against the same source, so lastUpdatedParameterSet always covers
        // the same parameters as parameterSet.
        parameterSet.setup(source)
        lastUpdatedParameterSet.setup(source)
        buildInstances()
    }

    /**
     * Each access builds a new list in the map's order, so callers can change the list without
     * affecting the instances.
     */
    @get:JvmName("allObjects_")
    val allObjects: List<ACParameterControllable>
        get() = instances.values.toList()

    fun getAllObjects(): List<ACParameterControllable> = allObjects

    @get:JvmName("allParts_")
    val allParts: List<CPart>
        get() = instances.values.filterIsInstance<CPart>()

    fun getAllParts(): List<CPart> = allParts

    @get:JvmName("allDeformers_")
    val allDeformers: List<ACDeformer>
        get() = instances.values.filterIsInstance<ACDeformer>()

    fun getAllDeformers(): List<ACDeformer> = allDeformers

    @get:JvmName("allDrawables_")
    val allDrawables: List<ACDrawable>
        get() = instances.values.filterIsInstance<ACDrawable>()

    fun getAllDrawables(): List<ACDrawable> = allDrawables

    @get:JvmName("allArtMeshes_")
    val allArtMeshes: List<CArtMesh>
        get() = instances.values.filterIsInstance<CArtMesh>()

    fun getAllArtMeshes(): List<CArtMesh> = allArtMeshes

    @get:JvmName("allArtPaths_")
    val allArtPaths: List<CArtPath>
        get() = instances.values.filterIsInstance<CArtPath>()

    fun getAllArtPaths(): List<CArtPath> = allArtPaths

    @get:JvmName("allAffecters_")
    val allAffecters: List<ACAffecter>
        get() = instances.values.filterIsInstance<ACAffecter>()

    fun getAllAffecters(): List<ACAffecter> = allAffecters

    @get:JvmName("allAliases_")
    val allAliases: List<CAlias>
        get() = instances.values.filterIsInstance<CAlias>()

    fun getAllAliases(): List<CAlias> = allAliases

    /**
     * A null GUID gives null without a lookup, and the typed getters below cast with as?, so a
     * GUID of another kind also gives null rather than throwing.
     */
    fun getObject(guid: Guid?): ACParameterControllable? = guid?.let { instances[it] }

    fun getPart(guid: Guid?): CPart? = getObject(guid) as? CPart

    fun getDeformer(guid: Guid?): ACDeformer? = getObject(guid) as? ACDeformer

    fun getWarpDeformer(guid: Guid?): CWarpDeformer? = getObject(guid) as? CWarpDeformer

    fun getDrawable(guid: Guid?): ACDrawable? = getObject(guid) as? ACDrawable

    /** The drawable whose id is [id]. */
    fun getDrawable(id: com.telvifen.cubism.doc.model.id.CDrawableId): ACDrawable? =
        instances.values.firstOrNull { it is ACDrawable && it.id == id } as? ACDrawable

    fun getArtMesh(guid: Guid?): CArtMesh? = getObject(guid) as? CArtMesh

    fun getArtPath(guid: Guid?): CArtPath? = getObject(guid) as? CArtPath

    /**
     * This is a linear scan over a fresh copy of every instance, so its cost grows with the
     * model's object count.
     */
    fun getArtPath(id: CDrawableId): CArtPath? = allObjects.firstOrNull { it is CArtPath && it.id == id } as? CArtPath

    fun getAlias(guid: Guid?): CAlias? = getObject(guid) as? CAlias

    /** デフォーマ [guid] のローカル座標とキャンバス座標の変換（ルートなら null） */
    fun getDeformerTransform(guid: CDeformerGuid?): ITransformBetweenLocalAndCanvas? =
        if (guid == null || guid == CDeformerGuid.rootGuid()) null else getDeformer(guid)

    /** パラメータの値によらない（キーの範囲の外の）印を消す */
    fun resetParameterOutsideFlags() {
        instances.values.forEach { it.setParameterOutsideAnyParents(false) }
    }

    /** パーツのインスタンスの不透明度を、そのパーツのいまのフォームの不透明度にする */
    fun updatePartsOpacity() {
        // Reads calculatedForm as it currently stands and does not recompute it.
        allParts.forEach { it.partsOpacity = it.calculatedForm.opacity }
    }

    /** パラメータの値を [store] に取っておく */
    fun saveParameters(store: MutableMap<Any, Any>) {
        // The store is cleared first, so afterwards it holds exactly the current parameters, keyed
        // by CParameterGuid.
        store.clear()
        parameterSet.parameters.forEach { store[it.guid] = it.value }
    }

    /** [saveParameters] で取っておいた値に戻す */
    fun loadParameters(store: Map<Any, Any>) {
        for ((key, value) in store) {
            // Keys that are not CParameterGuid, GUIDs no longer in the set and non-numeric values
            // are all skipped, so a store saved before parameters were removed still loads; for
            // example, a stored Double 0.5 becomes 0.5f.
            val guid = key as? CParameterGuid ?: continue
            parameterSet[guid]?.value = (value as? Number)?.toFloat() ?: continue
        }
        // The set is marked updated once, after all values are written, even when nothing was
        // loaded.
        parameterSet.setUpdated()
    }

    /** このインスタンスを手放す（モデルの覚えから外し、オブジェクトのインスタンスを捨てる） */
    fun dispose() {
        // Once removed from source.modelInstances, this model is no longer rebuilt by
        // updateModelInstances.
        source.modelInstances.remove(this)
        getChildren().removeAll()
        instances.clear()
    }

    override fun toString(): String = "CModel(${source.name})"

    companion object {
        /**
         * True for CUBISM_5_0 and later, as judged by ACParameterControllableSource.isAtLeast;
         * isCubism5Version gives the same answer.
         */
        fun isMotionSyncSupported(version: CETargetVersion.Version): Boolean =
            ACParameterControllableSource.isAtLeast(version, CETargetVersion.Version.CUBISM_5_0)

        /** [source] の新しい実行時のモデル（[CModelSource.createModelInstance] と同じ） */
        fun fromSource(source: CModelSource): CModel = source.createModelInstance()

        /** [version] が Cubism 5 以降のとき true */
        fun isCubism5Version(version: CETargetVersion.Version): Boolean = isMotionSyncSupported(version)
    }

    /** ID が [id] のオブジェクト */
    fun getObject(id: com.telvifen.cubism.doc.model.id.CParameterControllableId): ACParameterControllable? =
        instances.values.firstOrNull { it.source.id == id }

    /** The parameters of the instance (those of [parameterSet]). */
    val parameters: List<com.telvifen.cubism.doc.model.param.CParameter>
        get() = parameterSet.parameters
}
