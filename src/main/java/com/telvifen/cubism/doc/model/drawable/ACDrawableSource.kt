/*
 * Holds the settings that every drawable shares on top of the parameter-controlled base: the
 * drawables that clip it, whether that clip is inverted, its colour and alpha blending, and a
 * texture state that is set at runtime and never serialized. copyBasicSettings and remapGuids
 * extend the base class versions, so copying settings between drawables and remapping guids also
 * carry these fields and the clip list. The companion maps an export target version to two
 * answers: whether inverted masks can be written (4.0 and later) and whether blend modes can be
 * written (5.3 and later).
 */
package com.telvifen.cubism.doc.model.drawable

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.doc.CoordType
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CDrawableGuid

/**
 * 描画オブジェクト（アートメッシュ・アートパス）の永続データ: クリッピングのマスクと合成のしかた。
 * 形はサブクラスが持つ。
 */
@SerializableClass
abstract class ACDrawableSource : ACParameterControllableSource() {

    abstract override var guid: CDrawableGuid

    abstract override var id: CDrawableId

    /** このオブジェクトを切り抜くマスク */
    @Serialize
    @get:JvmName("clipGuidList_")
    val clipGuidList: CArrayList<CDrawableGuid> = CArrayList()

    /**
     * The property getters are renamed with a trailing underscore on the JVM so that these
     * explicit get functions can keep the plain getter names without a signature clash.
     */
    fun getClipGuidList(): CArrayList<CDrawableGuid> = clipGuidList

    /** マスクの内側ではなく外側を残す */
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

    /** テクスチャの状態（描く前に調べて設定する） */
    @DontSerialize
    @Transient
    @get:JvmName("textureState_")
    @set:JvmName("textureState_")
    var textureState: TextureState = TextureState.MODEL_IMAGE

    fun getTextureState(): TextureState = textureState

    /** キーフォームの座標の種類: ルートではキャンバス、そうでなければデフォーマのローカル座標 */
    @get:JvmName("coordType_")
    val coordType: CoordType
        get() = if (isOnRoot()) CoordType.canvas() else CoordType.deformerLocal()

    fun getCoordType(): CoordType = coordType

    /**
     * 自分か自分を動かすデフォーマに、パラメータの範囲の一部にしかキーの無い軸があるとき true
     * （マスクが範囲の外でキーフォームを失う）。
     */
    fun getCanOutsideInAllHierarchy(): Boolean =
        canOutside(this) || allParentDeformers.any { canOutside(it) }

    /**
     * A binding counts only when it has keys and does not repeat. It is true when its first key
     * sits above rangeMin, or its last key below rangeMax, by more than snapEpsilon. For example,
     * a range of -30..30 with keys 0 and 30 and an epsilon of 0.01 gives 0 > -29.99, so the result
     * is true.
     */
    private fun canOutside(source: ACParameterControllableSource): Boolean =
        source.keyformGridSource.keyformBindings.any { b ->
            b.keys.isNotEmpty() && !b.isRepeat && (b.keys.first() > b.rangeMin + b.snapEpsilon || b.keys.last() < b.rangeMax - b.snapEpsilon)
        }

    override fun copyBasicSettings(from: ACParameterControllableSource, to: ACParameterControllableSource) {
        super.copyBasicSettings(from, to)
        if (from is ACDrawableSource && to is ACDrawableSource) {
            // The list is a val, so it is refilled in place rather than replaced; textureState is
            // not copied.
            to.clipGuidList.clear()
            to.clipGuidList.addAll(from.clipGuidList)
            to.invertClippingMask = from.invertClippingMask
            to.colorComposition = from.colorComposition
            to.alphaComposition = from.alphaComposition
        }
    }

    override fun remapGuids(map: Map<Any, Any>) {
        super.remapGuids(map)
        // Each clip guid whose map value is a CDrawableGuid is swapped for that value; guids
        // missing from the map, or mapped to another type, stay as they are.
        clipGuidList.replaceAll { map[it] as? CDrawableGuid ?: it }
    }

    companion object {
        /** 反転マスクを書き出せるとき true */
        fun isInvertMaskSupported(version: CETargetVersion.Version): Boolean =
            ACParameterControllableSource.isAtLeast(version, CETargetVersion.Version.CUBISM_4_0)

        fun isInvertClippingSupported(version: CETargetVersion.Version): Boolean = isInvertMaskSupported(version)

        fun supportsInvertClippingMask(version: CETargetVersion.Version): Boolean = isInvertMaskSupported(version)

        fun isSupportedVersion(version: CETargetVersion.Version): Boolean = isInvertMaskSupported(version)

        /** 色・不透明度の合成のしかたを書き出せるとき true */
        fun isBlendModeSupported(version: CETargetVersion.Version): Boolean =
            ACParameterControllableSource.isAtLeast(version, CETargetVersion.Version.CUBISM_5_3)

        fun isAdvancedBlendSupported(version: CETargetVersion.Version): Boolean = isBlendModeSupported(version)
    }
}
