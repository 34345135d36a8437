/*
 * Maps grid coordinates linearly onto an axis-aligned rectangle and back. getPt scales s by the
 * width and t by the height from the rectangle's origin, and get01 divides back. The two editable
 * corners, index 0 at the minimum and index 1 at the maximum, rebuild rect through CornerRef.
 * blend and reinit also replace rect, and every change calls setDirty.
 */
package com.telvifen.cubism.doc.model.deformer.warp.grid.boxGrid

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.deformer.warp.grid.ACGrid
import com.telvifen.cubism.doc.model.deformer.warp.grid.ICGrid
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2

/**
 * 軸に沿った矩形のグリッド（一つのセル）。(s, t) は矩形の中で線形に写る。
 */
class CRectangleGrid() : ACGrid() {

    var rect: GRectF = GRectF()
        private set

    private var lastUpdated = 0L

    constructor(rect: GRectF) : this() {
        // A new GRectF is built, so later changes to the caller's rectangle do not reach this
        // grid.
        this.rect = GRectF(rect)
    }

    /**
     * For example, x = 10 with width 20 and s = 0.25 gives 15.
     */
    override fun getPt(s01: Float, t01: Float, ret: FloatArray): FloatArray {
        ret[0] = rect.x + rect.width * s01
        ret[1] = rect.y + rect.height * t01
        return ret
    }

    override fun get01(px: Float, py: Float, ret: FloatArray): FloatArray? {
        // A zero width or height would divide by zero, so it yields null. So does a point that the
        // rectangle does not contain.
        if (rect.width == 0f || rect.height == 0f || !rect.contains(px, py)) return null
        ret[0] = (px - rect.x) / rect.width
        ret[1] = (py - rect.y) / rect.height
        return ret
    }

    /**
     * This returns rect itself. The class replaces rect on each change rather than mutating it.
     */
    override fun getBoundsRect(): GRectF = rect

    override fun canInterpolate(tgrid: ICGrid): Boolean = tgrid is CRectangleGrid

    /** 左上と右下の隅 */
    override fun getAllPointRef(trans: VectorTransform, target: Boolean): List<IPointRef> =
        listOf(CornerRef(this, 0, trans.transform(rect.minXminY)), CornerRef(this, 1, trans.transform(rect.maxXmaxY)))

    /**
     * A reference from another kind of grid gives null.
     */
    override fun getCompatiblePointRef(point: IPointRef, trans: VectorTransform): IPointRef? {
        val index = (point as? CornerRef)?.index ?: return null
        // The list is rebuilt and indexed by the reference's index, which must be 0 or 1.
        return getAllPointRef(trans, true)[index]
    }

    override fun setDirty() {
        lastUpdated = System.currentTimeMillis()
    }

    override fun isUpdated(lastMiliSec: Long): Boolean = lastUpdated > lastMiliSec

    override fun blend(that: IBlendable, weightOfThat: Float) {
        val r = (that as CRectangleGrid).rect
        // Adds the weighted x, y, width and height of the other rectangle component by component.
        rect = GRectF(rect.x + r.x * weightOfThat, rect.y + r.y * weightOfThat,
                rect.width + r.width * weightOfThat, rect.height + r.height * weightOfThat)
        setDirty()
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        rect = GRectF((source as CRectangleGrid).rect)
        setDirty()
    }

    /** 左上 (0) と右下 (1) の隅 */
    class CornerRef(override val owner: CRectangleGrid, val index: Int, override val pos: GVector2) : IPointRef {
        override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
            val r = owner.rect
            // Only the corner named by index moves; the opposite corner keeps its position. For
            // example, rect (0,0)-(10,10) with index 1 moved to (20,20) at weight 0.5 becomes
            // (0,0)-(15,15).
            val minX = if (index == 0) r.minX + (posOnLocal.x - r.minX) * weight else r.minX
            val minY = if (index == 0) r.minY + (posOnLocal.y - r.minY) * weight else r.minY
            val maxX = if (index == 1) r.maxX + (posOnLocal.x - r.maxX) * weight else r.maxX
            val maxY = if (index == 1) r.maxY + (posOnLocal.y - r.maxY) * weight else r.maxY
            // The new rectangle is rebuilt from the moved extremes, so its width and height are
            // max minus min.
            owner.rect = GRectF(minX, minY, maxX - minX, maxY - minY)
            owner.setDirty()
        }
    }
}
