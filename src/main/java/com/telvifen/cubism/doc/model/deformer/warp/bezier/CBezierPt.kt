/*
 * Holds one Bezier grid point as an anchor plus up to four control points, and supports copying,
 * transforming and weighted blending of them. getTransformed builds a new CBezierPt from
 * transformed vectors, so the receiver is left unchanged. blend adds another point's coordinates
 * into this point's own vectors in place. reinit replaces each vector with a GVector2 constructed
 * from the source's, so afterwards the two points hold different vector objects.
 */
package com.telvifen.cubism.doc.model.deformer.warp.bezier

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.deformer.warp.grid.GridCell
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CAffine

/**
 * Bezier 格子の点: アンカーと、上下左右の隣の点へ向かう制御点。
 * 格子の端では外側の制御点を持たない（null）。
 */
@SerializableClass
class CBezierPt() : IBlendable, GridCell {

    /**
     * The JvmName renames keep the property accessors from clashing at JVM level with the explicit
     * setAnchor/setCn/... setters declared below.
     */
    @get:JvmName("anchor_")
    @set:JvmName("anchor_")
    var anchor: GVector2 = GVector2()

    /** 上の点への制御点 */
    @get:JvmName("cn_")
    @set:JvmName("cn_")
    var cn: GVector2? = null

    /** 下の点への制御点 */
    @get:JvmName("cs_")
    @set:JvmName("cs_")
    var cs: GVector2? = null

    /** 左の点への制御点 */
    @get:JvmName("cw_")
    @set:JvmName("cw_")
    var cw: GVector2? = null

    /** 右の点への制御点 */
    @get:JvmName("ce_")
    @set:JvmName("ce_")
    var ce: GVector2? = null

    /**
     * These explicit setters take the plain JVM names that the renamed property setters leave
     * free.
     */
    fun setAnchor(v: GVector2) { anchor = v }
    fun setCn(v: GVector2?) { cn = v }
    fun setCs(v: GVector2?) { cs = v }
    fun setCw(v: GVector2?) { cw = v }
    fun setCe(v: GVector2?) { ce = v }

    /**
     * The vectors are stored as given, not copied, so the caller's vectors become this point's
     * vectors.
     */
    constructor(anchor: GVector2, cn: GVector2?, cs: GVector2?, cw: GVector2?, ce: GVector2?) : this() {
        this.anchor = anchor
        this.cn = cn
        this.cs = cs
        this.cw = cw
        this.ce = ce
    }

    /** アンカーと制御点を囲む矩形 */
    override val boundsRect: GRectF
        get() = GRectF(listOfNotNull(anchor, cn, cs, cw, ce))

    /** [at] で変換した複製 */
    fun getTransformed(at: CAffine): CBezierPt =
            CBezierPt(at.transformPoint(anchor), cn?.let { at.transformPoint(it) }, cs?.let { at.transformPoint(it) },
                    cw?.let { at.transformPoint(it) }, ce?.let { at.transformPoint(it) })

    /** [trans] で変換した複製 */
    fun getTransformed(trans: VectorTransform): CBezierPt =
            CBezierPt(trans.transformVector(anchor), cn?.let { trans.transformVector(it) }, cs?.let { trans.transformVector(it) },
                    cw?.let { trans.transformVector(it) }, ce?.let { trans.transformVector(it) })

    /** [that] の点を [weightOfThat] 倍して足す（自分に無い制御点は無いまま） */
    override fun blend(that: IBlendable, weightOfThat: Float) {
        // A non-CBezierPt argument throws ClassCastException.
        val pt = that as CBezierPt
        // The anchor always receives the weighted addition. For example, an anchor at (1,1)
        // blended with (4,2) at weight 0.5 becomes (3,2).
        add(anchor, pt.anchor, weightOfThat)
        add(cn, pt.cn, weightOfThat)
        add(cs, pt.cs, weightOfThat)
        add(cw, pt.cw, weightOfThat)
        add(ce, pt.ce, weightOfThat)
    }

    /**
     * A control point changes only when both points have it. dst is mutated in place, so every
     * holder of that vector object sees the change.
     */
    private fun add(dst: GVector2?, src: GVector2?, w: Float) {
        if (dst == null || src == null) return
        dst.x += src.x * w
        dst.y += src.y * w
    }

    /**
     * A null control point in the source stays null here.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CBezierPt
        anchor = GVector2(src.anchor)
        cn = src.cn?.let { GVector2(it) }
        cs = src.cs?.let { GVector2(it) }
        cw = src.cw?.let { GVector2(it) }
        ce = src.ce?.let { GVector2(it) }
    }

    override fun toString(): String = "CBezierPt(anchor=$anchor, cn=$cn, cs=$cs, cw=$cw, ce=$ce)"
}
