/*
 * Represents a one-cell grid defined by the four corner vectors in corners. getPt interpolates
 * along the top and bottom edges by s and then between those two points by t. get01 inverts that
 * through GridInterpolation.inverseBilinear. blend, reinit and CornerRef edits change the corner
 * vectors in place and call setDirty, whose timestamp isUpdated reports.
 */
package com.telvifen.cubism.doc.model.deformer.warp.grid.boxGrid

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.deformer.warp.grid.ACGrid
import com.telvifen.cubism.doc.model.deformer.warp.grid.GridInterpolation
import com.telvifen.cubism.doc.model.deformer.warp.grid.ICGrid
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2

/**
 * 四隅だけの 1x1 のグリッド。中は双線形に補間する。
 */
class CBox() : ACGrid() {

    /** 四隅: 左上 (0,0)・右上 (1,0)・左下 (0,1)・右下 (1,1) */
    val corners: Array<GVector2> = arrayOf(GVector2(), GVector2(), GVector2(), GVector2())

    /**
     * Holds the time in milliseconds of the last setDirty call, compared by isUpdated. It starts
     * at 0, so a grid that was never edited reports no update for any later time.
     */
    private var lastUpdated = 0L

    /**
     * corners keeps its own four vector objects; the constructor only sets their values from the
     * arguments.
     */
    constructor(topLeft: GVector2, topRight: GVector2, bottomLeft: GVector2, bottomRight: GVector2) : this() {
        corners[0].set(topLeft)
        corners[1].set(topRight)
        corners[2].set(bottomLeft)
        corners[3].set(bottomRight)
    }

    /**
     * For example, at s = t = 0.5 the result is the average of the four corners.
     */
    override fun getPt(s01: Float, t01: Float, ret: FloatArray): FloatArray {
        val (tl, tr, bl, br) = corners
        val topX = tl.x + (tr.x - tl.x) * s01
        val topY = tl.y + (tr.y - tl.y) * s01
        val btmX = bl.x + (br.x - bl.x) * s01
        val btmY = bl.y + (br.y - bl.y) * s01
        ret[0] = topX + (btmX - topX) * t01
        ret[1] = topY + (btmY - topY) * t01
        return ret
    }

    override fun get01(px: Float, py: Float, ret: FloatArray): FloatArray? {
        // inverseBilinear wants p00, p10, p11, p01, so bottom-right corners[3] goes third and
        // bottom-left corners[2] goes fourth.
        val r = GridInterpolation.inverseBilinear(corners[0], corners[1], corners[3], corners[2], GVector2(px, py), ret) ?: return null
        // A solution is accepted only inside [0,1]² widened by EPS, and it is returned unclamped.
        return if (r[0] in -EPS..1f + EPS && r[1] in -EPS..1f + EPS) r else null
    }

    /**
     * The bounds are rebuilt from the corners on every call; nothing is cached.
     */
    override fun getBoundsRect(): GRectF = GRectF(corners.toList())

    /**
     * Any two boxes have the same four corners, so every CBox can interpolate with every other.
     */
    override fun canInterpolate(tgrid: ICGrid): Boolean = tgrid is CBox

    override fun getAllPointRef(trans: VectorTransform, target: Boolean): List<IPointRef> =
        corners.indices.map { CornerRef(this, it, trans.transform(corners[it])) }

    override fun getCompatiblePointRef(point: IPointRef, trans: VectorTransform): IPointRef? {
        // Only a CornerRef carries an index this box can use; any other reference gives null.
        val index = (point as? CornerRef)?.index ?: return null
        return CornerRef(this, index, trans.transform(corners[index]))
    }

    override fun setDirty() {
        lastUpdated = System.currentTimeMillis()
    }

    override fun isUpdated(lastMiliSec: Long): Boolean = lastUpdated > lastMiliSec

    /**
     * A non-CBox argument throws ClassCastException. Each corner adds its counterpart with the
     * same index.
     */
    override fun blend(that: IBlendable, weightOfThat: Float) {
        val box = that as CBox
        for (i in 0..3) {
            corners[i].x += box.corners[i].x * weightOfThat
            corners[i].y += box.corners[i].y * weightOfThat
        }
        setDirty()
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CBox
        for (i in 0..3) corners[i].set(src.corners[i])
        setDirty()
    }

    override fun toString(): String = "CBox(${corners.joinToString()})"

    /** 隅の点 */
    class CornerRef(override val owner: CBox, val index: Int, override val pos: GVector2) : IPointRef {
        /**
         * Moves the corner a fraction weight toward the target. Weight 1 lands on it and 0.5 goes
         * halfway.
         */
        override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
            val c = owner.corners[index]
            c.x += (posOnLocal.x - c.x) * weight
            c.y += (posOnLocal.y - c.y) * weight
            owner.setDirty()
        }
    }

    companion object {
        /**
         * The tolerance is in (s, t) units.
         */
        private const val EPS = 1.0e-4f
    }
}
