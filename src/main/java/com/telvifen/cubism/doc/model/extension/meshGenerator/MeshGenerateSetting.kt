/*
 * Holds the user settings for automatic meshing and supports copying and weighted blending. A
 * blend runs in a fixed order: zero clears the accumulators, blend adds each source multiplied by
 * its weight, and postBlend rounds the sums back into the integer fields. Equality and hashing use
 * the eight serialized fields only. The presets are built fresh on each access, so a caller may
 * change one without affecting later uses.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.IntDef
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * メッシュの自動生成の設定（画像の輪郭からの余白・点の間隔など、ピクセル）。
 */
@SerializableClass
class MeshGenerateSetting : IBlendable {

    /** 不透明とみなすアルファの下限（0..255） */
    @Serialize
    @IntDef(min = 0, max = 255, order = 100)
    var thresholdAlpha: Int = 0

    /** 前回の生成で使った [thresholdAlpha]（変わったら輪郭を取り直す） */
    @DontSerialize
    @HideInInspector
    var last_thresholdAlpha: Int = -1

    /** 外側の輪郭の、画像の輪郭からの余白 */
    @Serialize
    @IntDef(min = 0, max = 100, order = 200)
    var polygonMargin: Int = 15

    /** 内側の輪郭の、画像の輪郭からの余白 */
    @Serialize
    @IntDef(min = 0, max = 100, order = 210)
    var polygonInnerMargin: Int = 8

    /** 輪郭どうしの最小の間隔 */
    @Serialize
    @IntDef(min = 0, max = 100, order = 220)
    var polygonMinMargin: Int = 5

    /** 輪郭の点の間隔 */
    @Serialize
    @IntDef(min = 1, max = 1000, order = 300)
    var polygonOuterDensity: Int = 78

    /** 内側の点の間隔 */
    @Serialize
    @IntDef(min = 1, max = 1000, order = 310)
    var polygonInnerDensity: Int = 78

    /** 点の間隔の倍率 */
    @Serialize
    @FloatDef(min = 0.1f, max = 10f, order = 320)
    var polygonDensityScale: Float = 1.0f

    /** 輪郭の点の最少の数 */
    @Serialize
    @IntDef(min = 3, max = 100, order = 330)
    var polygonMinBoundsPt: Int = 14

    /**
     * These blend sums exist only while a blend is in progress. They hold fractional values until
     * postBlend rounds them.
     */
    @DontSerialize
    @Transient
    private var blendAlpha = 0f
    @DontSerialize
    @Transient
    private var blendMargin = 0f
    @DontSerialize
    @Transient
    private var blendInnerMargin = 0f
    @DontSerialize
    @Transient
    private var blendMinMargin = 0f
    @DontSerialize
    @Transient
    private var blendOuterDensity = 0f
    @DontSerialize
    @Transient
    private var blendInnerDensity = 0f
    @DontSerialize
    @Transient
    private var blendMinBoundsPt = 0f

    /** [src] の値を写す */
    fun reflectCopyFrom(src: MeshGenerateSetting) {
        // Copies the eight serialized values only. last_thresholdAlpha and the blend sums are left
        // unchanged.
        reinit(src, CopyParam.backupParam)
    }

    /**
     * Must be called before the blend calls. Without it, sums from an earlier blend would carry
     * over into the next one.
     */
    override fun zero(): IBlendable {
        blendAlpha = 0f; blendMargin = 0f; blendInnerMargin = 0f; blendMinMargin = 0f
        blendOuterDensity = 0f; blendInnerDensity = 0f; blendMinBoundsPt = 0f
        // polygonDensityScale has no separate sum. It collects its weighted total in place and is
        // not rounded.
        polygonDensityScale = 0f
        return this
    }

    /**
     * The sums are linear. Weights 0.5 and 0.5 on margins 15 and 8 give 11.5.
     */
    override fun blend(that: IBlendable, weightOfThat: Float) {
        val s = that as MeshGenerateSetting
        blendAlpha += s.thresholdAlpha * weightOfThat
        blendMargin += s.polygonMargin * weightOfThat
        blendInnerMargin += s.polygonInnerMargin * weightOfThat
        blendMinMargin += s.polygonMinMargin * weightOfThat
        blendOuterDensity += s.polygonOuterDensity * weightOfThat
        blendInnerDensity += s.polygonInnerDensity * weightOfThat
        blendMinBoundsPt += s.polygonMinBoundsPt * weightOfThat
        polygonDensityScale += s.polygonDensityScale * weightOfThat
    }

    /**
     * Math.round rounds halves upward, so 11.5 becomes 12. Only the two densities are raised to at
     * least 1. No other field is clamped to its inspector range.
     */
    override fun postBlend() {
        thresholdAlpha = Math.round(blendAlpha)
        polygonMargin = Math.round(blendMargin)
        polygonInnerMargin = Math.round(blendInnerMargin)
        polygonMinMargin = Math.round(blendMinMargin)
        polygonOuterDensity = Math.round(blendOuterDensity).coerceAtLeast(1)
        polygonInnerDensity = Math.round(blendInnerDensity).coerceAtLeast(1)
        polygonMinBoundsPt = Math.round(blendMinBoundsPt)
    }

    /**
     * The copy parameter is not used; every call copies the same eight fields.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        val s = source as MeshGenerateSetting
        thresholdAlpha = s.thresholdAlpha
        polygonMargin = s.polygonMargin
        polygonInnerMargin = s.polygonInnerMargin
        polygonMinMargin = s.polygonMinMargin
        polygonOuterDensity = s.polygonOuterDensity
        polygonInnerDensity = s.polygonInnerDensity
        polygonDensityScale = s.polygonDensityScale
        polygonMinBoundsPt = s.polygonMinBoundsPt
    }

    /**
     * The list order defines equality, the hash and the text form. last_thresholdAlpha is left
     * out, so two settings that differ only in that field are equal.
     */
    private fun values(): List<Any> = listOf(
        thresholdAlpha, polygonMargin, polygonInnerMargin, polygonMinMargin,
        polygonOuterDensity, polygonInnerDensity, polygonDensityScale, polygonMinBoundsPt
    )

    override fun equals(other: Any?): Boolean = other is MeshGenerateSetting && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String = "MeshGenerateSetting${values()}"

    companion object {
        /**
         * Fields not passed in keep their defaults: thresholdAlpha 0 and polygonDensityScale 1.0.
         * The big preset's values match the defaults, so it equals a newly constructed setting.
         */
        private fun create(outer: Int, inner: Int, margin: Int, innerMargin: Int, minMargin: Int, minBoundsPt: Int) =
            MeshGenerateSetting().apply {
                polygonOuterDensity = outer
                polygonInnerDensity = inner
                polygonMargin = margin
                polygonInnerMargin = innerMargin
                polygonMinMargin = minMargin
                polygonMinBoundsPt = minBoundsPt
            }

        /** 大きなもの向け */
        val bigObjectSetting: MeshGenerateSetting get() = create(78, 78, 15, 8, 5, 14)

        /** 中くらいのもの向け */
        val middleObjectSetting: MeshGenerateSetting get() = create(45, 45, 8, 4, 3, 8)

        /** 小さなもの向け */
        val smallObjectSetting: MeshGenerateSetting get() = create(25, 25, 3, 0, 1, 5)
    }
}
