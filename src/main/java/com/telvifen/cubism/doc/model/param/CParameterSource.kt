/*
 * Describes one model parameter: its serialized GUID, ID, range, default, repeat flag, type and
 * parent group, plus a transient link to the owning model source that setup fills in. Live values
 * are kept in CParameter; clampValue folds a value into the range. The group and colour getters
 * resolve through the model source, so they need setup to have run first. reinit copies every
 * field. When duplicating, it issues a new GUID and defers remapping the parent group GUID to a
 * post-process step.
 */
package com.telvifen.cubism.doc.model.param

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.param.group.ICParameterGroupEntry
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CColor
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CParameterGuid

/**
 * パラメータの定義: 範囲（[minValue]..[maxValue]）、既定値、リピートするかどうか、種類。
 *
 * 値は実行時のモデルの [CParameter] が持つ。リピートするパラメータは範囲の外の値を範囲に
 * 巻き戻して使い、そうでないパラメータは範囲に収める。
 */
@SerializableClass
class CParameterSource() : ICParameterGroupEntry, ICopyable {

    /** パラメータの種類 */
    enum class Type {
        /** キーフォームグリッドの軸になる */
        NORMAL,

        /** モーフターゲットを混ぜる重みになる */
        MORPH_TARGET
    }

    /**
     * CParameter takes its guid from here, and CParameterSet keys its map by it. reinit replaces
     * it only for duplicates.
     */
    @Serialize
    override var guid: CParameterGuid = CParameterGuid()

    @Serialize
    @get:JvmName("id_")
    @set:JvmName("id_")
    var id: CParameterId = CParameterId.notInitialized

    @Serialize
    @get:JvmName("name_")
    @set:JvmName("name_")
    var name: String = ""

    @Serialize
    var description: String = ""

    @Serialize
    @get:JvmName("minValue_")
    var minValue: Float = -1f

    @Serialize
    @get:JvmName("maxValue_")
    var maxValue: Float = 1f

    @Serialize
    @get:JvmName("defaultValue_")
    @set:JvmName("defaultValue_")
    var defaultValue: Float = 0f

    @Serialize
    var isRepeat: Boolean = false

    /** 次のパラメータと組にして二次元で操作する */
    @Serialize
    @set:JvmName("combined_")
    var combined: Boolean = false

    @Serialize
    @get:JvmName("paramType_")
    var paramType: Type = Type.NORMAL

    /** 親グループの GUID */
    @Serialize
    var parentGroupGuid: CParameterGroupGuid = CParameterGroupGuid.rootGuid()

    /**
     * Not serialized. It is filled by setup or carried over by reinit, and it is read through
     * modelSource, which throws while it is null.
     */
    @DontSerialize
    @Transient
    var _modelSource: CModelSource? = null

    constructor(
        id: CParameterId,
        name: String,
        minValue: Float,
        maxValue: Float,
        defaultValue: Float,
        description: String = "",
        isRepeat: Boolean = false,
        paramType: Type = Type.NORMAL,
    ) : this() {
        this.id = id
        this.name = name
        this.minValue = minValue
        this.maxValue = maxValue
        this.defaultValue = defaultValue
        this.description = description
        this.isRepeat = isRepeat
        this.paramType = paramType
    }

    fun getId(): CParameterId = id

    fun setId(id: CParameterId) {
        this.id = id
    }

    override fun getName(): String = name

    fun getDefaultValue(): Float = defaultValue

    fun getRangeMin(): Float = minValue

    fun getRangeMax(): Float = maxValue

    /**
     * True only for MORPH_TARGET; NORMAL parameters give false.
     */
    val isMorphTarget: Boolean
        get() = paramType == Type.MORPH_TARGET

    /** キーフォームグリッドの軸になる（ふつうの）パラメータ */
    val isNormal: Boolean
        get() = paramType == Type.NORMAL

    /** この値より近いキーは同じキーとみなす（範囲の 1/10000、最小 0.001） */
    val snapEpsilon: Float
        get() = maxOf(0.001f, (maxValue - minValue) / 10000f)

    /** 名前（無ければ ID） */
    @get:JvmName("nameOrShortIdString_")
    val nameOrShortIdString: String
        get() = name.ifEmpty { id.idString }

    fun getNameOrShortIdString(): String = nameOrShortIdString

    /**
     * Throws a NullPointerException until setup has linked a model source.
     */
    @get:JvmName("modelSource_")
    val modelSource: CModelSource
        get() = _modelSource!!

    fun getModelSource(): CModelSource = modelSource

    /** 親グループ（見つからなければルートグループ） */
    @get:JvmName("parentGroup_")
    val parentGroup: CParameterGroup
        get() = modelSource.parameterGroupSet[parentGroupGuid] ?: modelSource.rootParameterGroup

    /**
     * Falls back to the model's root group when the stored GUID names no group in the model's
     * group set.
     */
    fun getParentGroup(): CParameterGroup = parentGroup

    /** 親グループの表示の色を 20% の不透明度にしたもの */
    @get:JvmName("visibilityColorAlpha20_")
    val visibilityColorAlpha20: CColor
        get() = parentGroup.visibilityColorAlpha20

    fun getVisibilityColorAlpha20(): CColor = visibilityColorAlpha20

    /** 親グループの表示の色を 50% の不透明度にしたもの */
    val visibilityColorAlpha50: CColor
        get() = CColor(parentGroup.visibilityColor).also { it.a = 0.5f }

    fun getMinValue(): Float = minValue

    fun getMaxValue(): Float = maxValue

    fun getParamType(): Type = paramType

    fun setCombined(value: Boolean) {
        combined = value
    }

    /**
     * Only records the link. CParameterSourceSet.setup, CParameterSourceSet.add and
     * CParameterGroup.add call this.
     */
    override fun setup(modelSource: CModelSource) {
        _modelSource = modelSource
    }

    /** [value] をこのパラメータの範囲に収める（リピートするパラメータは巻き戻す） */
    fun clampValue(value: Float): Float {
        // Non-repeating parameters are clamped: with range -1..1, 1.5 becomes 1 and -3 becomes -1.
        if (!isRepeat) return value.coerceIn(minValue, maxValue)
        val length = maxValue - minValue
        // An empty or inverted range has no length to wrap by, so minValue is returned for every
        // input.
        if (length <= 0f) return minValue
        // Kotlin's % keeps the sign of the dividend, so a value below the range leaves a negative
        // remainder, which the next line shifts up. With range 0..360, -30 gives -30 and then 330,
        // and 390 gives 30.
        var v = (value - minValue) % length
        if (v < 0f) v += length
        return minValue + v
    }

    override fun deepCopy(param: CopyParam): CParameterSource {
        val ret = CParameterSource()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? CParameterSource ?: throw IllegalStateException("reinit type mismatch : $source")
        // A duplicate gets a fresh GUID so it does not collide with the original when both sit in
        // one model.
        guid = if (param.isDuplicate()) CParameterGuid() else src.guid
        id = src.id
        name = src.name
        description = src.description
        minValue = src.minValue
        maxValue = src.maxValue
        defaultValue = src.defaultValue
        isRepeat = src.isRepeat
        combined = src.combined
        paramType = src.paramType
        parentGroupGuid = src.parentGroupGuid
        // If the owning model source was copied in the same operation, the copy links to that
        // copy; otherwise it keeps the original's model source.
        _modelSource = src._modelSource?.let { param.copiedValues?.get(it) as? CModelSource } ?: src._modelSource
        // Records the old-to-new GUID pair in the shared map, which CParameterGroup.reinit also
        // reads to rewrite its child lists. If the parent group was not copied, parentGroupGuid is
        // left unchanged.
        if (param.isDuplicate()) param.copiedValues?.let { map ->
            map[src.guid] = guid
            // The group is looked up once the groups copied with it have their new guids.
            param.addPostProcess { parentGroupGuid = map[parentGroupGuid] as? CParameterGroupGuid ?: parentGroupGuid }
        }
    }

    override fun toString(): String = "$name ($id)"
}
