/*
 * Serialized source of an alias: the guid of the object it redraws, plus offscreen, clipping and
 * composition settings. The property accessors are renamed with a trailing underscore, so plain
 * getters give Java the usual names. circulated walks the reference chain to detect loops,
 * createInstance builds the runtime CAlias, and copyBasicSettings copies every alias setting
 * between sources. isAliasSupported gates aliases on a minimum target version.
 */
package com.telvifen.cubism.doc.model.alias

import com.telvifen.core.CopyParam
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.doc.model.drawable.ColorComposition
import com.telvifen.cubism.doc.model.id.CAliasId
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CAliasGuid
import com.telvifen.type.CArrayList
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CParameterControllableGuid

/**
 * エイリアス: モデルの別のオブジェクト（描画オブジェクトかパーツ）を、自分の位置でもう一度描く。
 * オフスクリーンにまとめて描くときは、クリッピングと合成の設定を持つ。
 */
@SerializableClass
class CAliasSource() : ACParameterControllableSource() {

    @Serialize
    override var guid: CAliasGuid = CAliasGuid()

    @Serialize
    override var id: CAliasId = CAliasId()

    @Serialize
    override val keyforms: CArrayList<CAliasForm> = CArrayList()

    /** 描く対象の GUID */
    @Serialize
    @get:JvmName("referenceObjectGuid_")
    @set:JvmName("referenceObjectGuid_")
    var referenceObjectGuid: CParameterControllableGuid? = null

    fun getReferenceObjectGuid(): CParameterControllableGuid? = referenceObjectGuid

    @Serialize
    @get:JvmName("useOffscreen_")
    @set:JvmName("useOffscreen_")
    var useOffscreen: Boolean = false

    fun getUseOffscreen(): Boolean = useOffscreen

    @Serialize
    @get:JvmName("clipGuidList_")
    val clipGuidList: CArrayList<CDrawableGuid> = CArrayList()

    fun getClipGuidList(): CArrayList<CDrawableGuid> = clipGuidList

    @Serialize
    @get:JvmName("invertClippingMask_")
    @set:JvmName("invertClippingMask_")
    var invertClippingMask: Boolean = false

    fun getInvertClippingMask(): Boolean = invertClippingMask

    @Serialize
    @get:JvmName("colorComposition_")
    @set:JvmName("colorComposition_")
    var colorComposition: ColorComposition = ColorComposition.NORMAL

    @Serialize
    @get:JvmName("alphaComposition_")
    @set:JvmName("alphaComposition_")
    var alphaComposition: AlphaComposition = AlphaComposition.OVER

    fun getAlphaComposition(): AlphaComposition = alphaComposition

    @DontSerialize
    @Transient
    private var _handler: AliasHandler? = null

    /**
     * Built on first access and cached in a transient field, so it is never serialized and a
     * loaded source builds a fresh one.
     */
    override val handler: AliasHandler
        get() = _handler ?: AliasHandler(this).also { _handler = it }

    /**
     * 参照をたどると自分に戻る（自分を含むパーツや、自分を参照するエイリアスを参照している）とき true。
     */
    @get:JvmName("circulated_")
    val circulated: Boolean
        get() {
            // With no model source there is nothing to resolve, so the result is false.
            val model = _modelSource ?: return false
            val visited = HashSet<CParameterControllableGuid>()
            var target = model.getObject(referenceObjectGuid)
            // visited.add returns false on a repeated guid, which stops the walk.
            while (target != null && visited.add(target.guid)) {
                if (target === this) return true
                // An alias in the chain is followed to its own reference.
                if (target is CAliasSource) {
                    target = model.getObject(target.referenceObjectGuid)
                    continue
                }
                // 参照先のパーツが自分を含んでいれば循環
                return getAllParents().any { it === target }
            }
            // Reached when the chain ends, giving false, or when it revisits a guid without
            // meeting this, giving true. Example: this → X → Y → X also counts as a loop.
            return target != null
        }

    fun getCirculated(): Boolean = circulated

    override fun deepCopy(param: CopyParam): CAliasSource = super.deepCopy(param) as CAliasSource

    override fun createInstance(model: CModel): ACParameterControllable = CAlias(model, this)

    override fun newGuid(): CParameterControllableGuid = CAliasGuid()

    override fun assignGuid(guid: CParameterControllableGuid) {
        this.guid = guid as CAliasGuid
    }

    override fun assignId(id: CParameterControllableId) {
        this.id = id as CAliasId
    }

    override fun copyBasicSettings(from: ACParameterControllableSource, to: ACParameterControllableSource) {
        super.copyBasicSettings(from, to)
        if (from is CAliasSource && to is CAliasSource) {
            to.referenceObjectGuid = from.referenceObjectGuid
            to.useOffscreen = from.useOffscreen
            // clear and then addAll keep the target's own list object while making its contents
            // equal to the source's.
            to.clipGuidList.clear()
            to.clipGuidList.addAll(from.clipGuidList)
            to.invertClippingMask = from.invertClippingMask
            to.colorComposition = from.colorComposition
            to.alphaComposition = from.alphaComposition
        }
    }

    companion object {
        /**
         * True only when the version is at least the alias-supporting version checked by
         * isAtLeast.
         */
        fun isAliasSupported(version: CETargetVersion.Version): Boolean =
            ACParameterControllableSource.isAtLeast(version, CETargetVersion.Version.CUBISM_5_3)
    }
}
