/*
 * Serializable control point of an art path: a position, a width, an opacity, a color and a corner
 * flag. Equality and hash use only ctrlPtId, so copies of the same point in different keyforms are
 * equal. reinit copies every field into new position and color objects. applyProperties copies
 * only the drawing attributes and leaves the position and id alone.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArtPathPointGuid
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CFloatColor

/**
 * アートパスの制御点: 位置と、そこでの線の太さ・不透明度・色。[isCorner] なら角（前後をなめらかに
 * つながない）。同じ制御点はすべてのキーフォームで同じ [ctrlPtId] を持つ。
 */
@SerializableClass
class CArtPathPoint() : ICopyable {

    /** 制御点の位置 */
    @SerializableClass
    class CurvePointPosition() : ICopyable {
        @Serialize
        var point: GVector2 = GVector2()

        constructor(point: GVector2) : this() {
            this.point = point
        }

        override fun reinit(source: ICopyable, param: CopyParam) {
            // Copies into a new vector rather than sharing the source's vector.
            point = GVector2((source as CurvePointPosition).point)
        }
    }

    @Serialize
    var ctrlPtId: CArtPathPointGuid = CArtPathPointGuid()

    /** 制御点を持つアートパス */
    @Serialize
    var ownerGuid: CDrawableGuid? = null

    @Serialize
    var curvePointPosition: CurvePointPosition = CurvePointPosition()

    @Serialize
    var width: Float = DEFAULT_WIDTH

    @Serialize
    var opacity: Float = 1f

    @Serialize
    var color: CFloatColor = CFloatColor(defaultColor())

    @Serialize
    var corner: Boolean = false

    /**
     * Alias of corner, exposed to the JVM with the setter name setIsCorner.
     */
    @set:JvmName("setIsCorner")
    var isCorner: Boolean
        get() = corner
        set(value) {
            corner = value
        }

    constructor(ownerGuid: CDrawableGuid?) : this() {
        this.ownerGuid = ownerGuid
    }

    /** 値が範囲（太さは 0 以上、不透明度と色は 0..1）に収まっているとき true */
    fun verify(): Boolean =
        width >= 0f && opacity in 0f..1f && color.r in 0f..1f && color.g in 0f..1f && color.b in 0f..1f && color.a in 0f..1f

    /** 値を範囲に収める */
    fun clamp() {
        // A negative width becomes 0. There is no upper limit.
        if (width < 0f) width = 0f
        opacity = opacity.coerceIn(0f, 1f)
        // Clamps a new copy and stores it, so a color object shared with other code is not
        // changed.
        color = CFloatColor(color).also { it.clamp() }
    }

    /**
     * The copy is made with CopyParam.backupParam.
     */
    override fun reflectCopy(): CArtPathPoint = ICopyable.reflectCopy(this, CopyParam.backupParam) as CArtPathPoint

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CArtPathPoint
        ctrlPtId = src.ctrlPtId
        ownerGuid = src.ownerGuid
        // New position and color objects are made, so the copy shares neither with src.
        curvePointPosition = CurvePointPosition(GVector2(src.curvePointPosition.point))
        width = src.width
        opacity = src.opacity
        color = CFloatColor(src.color)
        corner = src.corner
    }

    /** [other] の頂点属性（太さ・不透明度・色・角）を写す。位置と [ctrlPtId] は変えない。 */
    fun applyProperties(other: CArtPathPoint) {
        width = other.width
        opacity = other.opacity
        // The color goes into a new object, so the two points do not share one.
        color = CFloatColor(other.color)
        corner = other.corner
    }

    /** The same control point (in any form of the path): the same [ctrlPtId]. */
    override fun equals(other: Any?): Boolean = other is CArtPathPoint && other.ctrlPtId == ctrlPtId

    /**
     * Matches equals by hashing only ctrlPtId.
     */
    override fun hashCode(): Int = ctrlPtId.hashCode()

    override fun toString(): String = "CArtPathPoint(${curvePointPosition.point}, w=$width, a=$opacity)"

    companion object {
        const val DEFAULT_WIDTH = 10f

        /**
         * Opaque black. defaultColor returns this one shared instance, so a caller must copy it
         * before changing it.
         */
        private val DEFAULT_COLOR = CFloatColor(0f, 0f, 0f, 1f)

        /** 線の既定の色（黒） */
        fun defaultColor(): CFloatColor = DEFAULT_COLOR

        /** [artPath] の新しい制御点（位置 (x, y)、既定の太さ・色） */
        fun create(artPath: CArtPath, x: Float, y: Float): CArtPathPoint =
            CArtPathPoint(artPath.source.guid).also { it.curvePointPosition.point = GVector2(x, y) }
    }
}
