/*
 * Stores extended-interpolation settings per parameter, together with the grid, morph target set
 * and forms generated from them for one owner object. Entries hold the settings. The generated
 * members are nullable or emptied by clearGenerated, which also sets isDirty; isDirty starts true.
 * setup points the generated forms, grid and morph target set at the owner. reinit copies
 * everything but discards the generated data when the copy is a duplicate.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.morphTarget.KeyformMorphTargetSet
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CFormGuid
import com.telvifen.type.CParameterGuid

/**
 * 拡張補間: パラメータの軸のキーの間に、キーフォームの点を曲線（[ExtendedInterpolationType]）で
 * 補間したキーフォームを足した補間用のグリッド（[extendedKeyformGridSource]）を持つ。有効（[enabled]）な
 * あいだ、形はこのグリッドで補間する。モーフターゲットのパラメータなら、モーフターゲットを足した
 * [extendedKeyformMorphTargetSet] を使う。作ったキーフォームは [normalExtendedKeyforms]・
 * [morphTargetExtendedKeyforms] に持つ（持ち主のキーフォームとしても引ける）。
 */
@SerializableClass
class CExtendedInterpolationExtension : ACExtension {

    @Serialize
    var enabled: Boolean = true

    /** パラメータごとの補間の設定 */
    @Serialize
    val entries: CArrayList<Entry> = CArrayList()

    @Serialize
    val normalExtendedKeyforms: CArrayList<ACForm> = CArrayList()

    @Serialize
    var extendedKeyformGridSource: KeyformGridSource? = null

    @Serialize
    val morphTargetExtendedKeyforms: CArrayList<ACForm> = CArrayList()

    @Serialize
    var extendedKeyformMorphTargetSet: KeyformMorphTargetSet? = null

    /** 持ち主のキーフォームが変わり、作り直しが要るとき true */
    @DontSerialize
    @Transient
    var isDirty: Boolean = true

    @Deprecated("for serialize")
    constructor() : super()

    constructor(owner: ACParameterControllableSource) : super(owner)

    override val isCopyPasteAvailable: Boolean
        get() = true

    override val isSingleExtensionInObject: Boolean
        get() = true

    /**
     * パラメータひとつの補間の設定。
     */
    @SerializableClass
    class Entry() : ICopyable {
        /**
         * Nullable; findEntry(null) matches an entry whose GUID is null.
         */
        @Serialize
        var parameterGuid: CParameterGuid? = null

        @Serialize
        var type: ExtendedInterpolationType = ExtendedInterpolationType.SNS_CURVE

        /** キーの間に足すキーの数 */
        @Serialize
        var divisionCount: Int = DEFAULT_DIVISION_COUNT

        @Serialize
        var enabled: Boolean = true

        constructor(parameterGuid: CParameterGuid, type: ExtendedInterpolationType, divisionCount: Int = DEFAULT_DIVISION_COUNT) : this() {
            this.parameterGuid = parameterGuid
            this.type = type
            this.divisionCount = divisionCount
        }

        override fun reinit(source: ICopyable, param: CopyParam) {
            // The unchecked cast throws ClassCastException for any other type.
            val src = source as Entry
            parameterGuid = src.parameterGuid
            type = src.type
            divisionCount = src.divisionCount
            enabled = src.enabled
        }

        override fun toString(): String = "Entry($parameterGuid $type x$divisionCount${if (enabled) "" else " disabled"})"
    }

    /**
     * Returns the first entry with that GUID. getOrCreateEntry adds a new entry only when none is
     * found.
     */
    fun findEntry(parameterGuid: CParameterGuid?): Entry? = entries.firstOrNull { it.parameterGuid == parameterGuid }

    /** [parameterGuid] の設定（無ければ [type] で作る） */
    fun getOrCreateEntry(parameterGuid: CParameterGuid, type: ExtendedInterpolationType): Entry =
        findEntry(parameterGuid) ?: Entry(parameterGuid, type).also { entries.add(it) }

    /** 作ったキーフォームのうち [guid] のもの */
    fun findExtendedKeyform(guid: CFormGuid): ACForm? =
        normalExtendedKeyforms.firstOrNull { it.guid == guid } ?: morphTargetExtendedKeyforms.firstOrNull { it.guid == guid }

    /** 作ったグリッド・キーフォームを捨てる（設定は保つ） */
    fun clearGenerated() {
        // Both lists are emptied in place and both generated holders are set to null, which the
        // null-safe calls in setup and reinit then skip.
        normalExtendedKeyforms.clear()
        morphTargetExtendedKeyforms.clear()
        extendedKeyformGridSource = null
        extendedKeyformMorphTargetSet = null
        isDirty = true
    }

    /**
     * Sets each generated form's _source to the owner and runs the generated grid's and morph
     * target set's own setup, so their owner-dependent lookups resolve.
     */
    override fun setup(owner: ACParameterControllableSource) {
        super.setup(owner)
        (normalExtendedKeyforms + morphTargetExtendedKeyforms).forEach { it._source = owner }
        extendedKeyformGridSource?.setup(owner)
        extendedKeyformMorphTargetSet?.setup(owner)
    }

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        super.reinit(copyable, copyParam)
        val src = copyable as CExtendedInterpolationExtension
        enabled = src.enabled
        // The lists are val, so they are cleared and refilled instead of reassigned.
        entries.clear()
        src.entries.mapTo(entries) { it.deepCopy(copyParam) as Entry }
        // 作ったものは GUID を保って写す（グリッドがそれを指すので）
        normalExtendedKeyforms.clear()
        src.normalExtendedKeyforms.mapTo(normalExtendedKeyforms) { it.deepCopy(CopyParam.backupParam) }
        morphTargetExtendedKeyforms.clear()
        src.morphTargetExtendedKeyforms.mapTo(morphTargetExtendedKeyforms) { it.deepCopy(CopyParam.backupParam) }
        // Through KeyformGridSource.reinit, the copied grid takes the source grid's owner; setup
        // later replaces it.
        extendedKeyformGridSource = src.extendedKeyformGridSource?.deepCopy(CopyParam.backupParam)
        // When the copy is not a duplicate, the copied generated data is kept along with the
        // source's isDirty.
        extendedKeyformMorphTargetSet = src.extendedKeyformMorphTargetSet?.deepCopy(CopyParam.backupParam)
        // 複製ではキーフォームの GUID が変わるので作り直させる
        if (copyParam.isDuplicate()) clearGenerated() else isDirty = src.isDirty
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = ExtensionTreeAccess(this)

    companion object {
        // Used when an entry is created without a count, including by getOrCreateEntry.
        const val DEFAULT_DIVISION_COUNT = 4
    }
}
