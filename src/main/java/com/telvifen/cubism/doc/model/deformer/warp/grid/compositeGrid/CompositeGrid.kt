/*
 * Combines a rectangular array of sub-grids into one grid by splitting (s, t) evenly among them.
 * getPt picks the sub-grid from s and t and rescales the coordinates into its local range. get01
 * asks each sub-grid whose bounds lie near the point and scales the answer back. The bounds are
 * cached until setDirty, while isUpdated also reports changes made directly inside any sub-grid.
 */
package com.telvifen.cubism.doc.model.deformer.warp.grid.compositeGrid

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.deformer.warp.grid.ACGrid
import com.telvifen.cubism.doc.model.deformer.warp.grid.ICGrid
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GRectF

/**
 * 格子状に並べたグリッドを一つのグリッドとして扱う。
 *
 * [grids] は [x][y] の順で、(s, t) ∈ [0,1]² を等分して各グリッドに割り当てる。
 */
class CompositeGrid() : ACGrid() {

    /**
     * The array is indexed as [x][y]: the outer index selects a column along s.
     */
    var grids: Array<Array<ICGrid>> = emptyArray()
        private set

    private var lastUpdated = 0L

    /**
     * Holds the union of the sub-grid bounds, filled by getBoundsRect and cleared by setDirty.
     */
    @Transient
    private var bounds: GRectF? = null

    /**
     * The array is stored as given, not copied.
     */
    constructor(grids: Array<Array<ICGrid>>) : this() {
        this.grids = grids
    }

    private val countX: Int get() = grids.size
    /**
     * countY is read from the first column. getPt, canInterpolate and reinit index every column
     * with it, so the columns need equal length.
     */
    private val countY: Int get() = if (grids.isEmpty()) 0 else grids[0].size

    override fun getPt(s01: Float, t01: Float, ret: FloatArray): FloatArray? {
        val nx = countX
        val ny = countY
        // An empty composite has no points, so getPt returns null.
        if (nx == 0 || ny == 0) return null
        // For example, with nx = 2 and s = 0.75, i = 1 and the local s is 1.5 - 1 = 0.5.
        val i = (s01 * nx).toInt().coerceIn(0, nx - 1)
        val j = (t01 * ny).toInt().coerceIn(0, ny - 1)
        // The sub-grid may itself return null.
        return grids[i][j].getPt(s01 * nx - i, t01 * ny - j, ret)
    }

    override fun get01(px: Float, py: Float, ret: FloatArray): FloatArray? {
        val nx = countX
        val ny = countY
        for (i in 0 until nx) {
            for (j in 0 until ny) {
                val sub = grids[i][j]
                val b = sub.getBoundsRect()
                // Sub-grids whose bounds are more than MARGIN away from the point are skipped
                // without solving.
                if (px < b.minX - MARGIN || px > b.maxX + MARGIN || py < b.minY - MARGIN || py > b.maxY + MARGIN) continue
                val r = sub.get01(px, py, ret) ?: continue
                // Local coordinates are scaled back. For example, i = 1, local s = 0.5 and nx = 2
                // give 0.75.
                r[0] = (i + r[0]) / nx
                r[1] = (j + r[1]) / ny
                // The first match in the i-then-j scan wins for points on shared edges.
                return r
            }
        }
        return null
    }

    override fun getBoundsRect(): GRectF {
        bounds?.let { return it }
        var ret: GRectF? = null
        for (column in grids) for (g in column) {
            val b = g.getBoundsRect()
            // The first bounds are wrapped in a new GRectF, so the cache is never a sub-grid's own
            // rectangle.
            ret = ret?.union(b) ?: GRectF(b)
        }
        // With no sub-grids the bounds are an empty GRectF.
        return (ret ?: GRectF()).also { bounds = it }
    }

    override fun canInterpolate(tgrid: ICGrid): Boolean {
        val other = tgrid as? CompositeGrid ?: return false
        if (other.countX != countX || other.countY != countY) return false
        // Composites can interpolate only when they have the same layout and every pair of
        // sub-grids at the same index can interpolate.
        return grids.indices.all { i -> grids[i].indices.all { j -> grids[i][j].canInterpolate(other.grids[i][j]) } }
    }

    override fun getAllPointRef(trans: VectorTransform, target: Boolean): List<IPointRef> =
        grids.flatMap { column -> column.flatMap { it.getAllPointRef(trans, target) } }

    override fun getCompatiblePointRef(point: IPointRef, trans: VectorTransform): IPointRef? {
        for (column in grids) for (g in column) {
            // The owner is matched by identity, so only a reference from one of these exact
            // sub-grids resolves.
            if (point.owner === g) return g.getCompatiblePointRef(point, trans)
        }
        return null
    }

    override fun setDirty() {
        bounds = null
        lastUpdated = System.currentTimeMillis()
    }

    /**
     * Edits go directly to the sub-grids without calling this grid's setDirty, so their timestamps
     * are checked as well.
     */
    override fun isUpdated(lastMiliSec: Long): Boolean =
        lastUpdated > lastMiliSec || grids.any { column -> column.any { it.isUpdated(lastMiliSec) } }

    override fun blend(that: IBlendable, weightOfThat: Float) {
        val other = that as CompositeGrid
        // Sub-grids are paired by index and blended in place.
        for (i in grids.indices) for (j in grids[i].indices) grids[i][j].blend(other.grids[i][j], weightOfThat)
        setDirty()
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CompositeGrid
        // Builds a new array filled with each source sub-grid's deepCopy.
        grids = Array(src.countX) { i -> Array(src.countY) { j -> src.grids[i][j].deepCopy(param) as ICGrid } }
        setDirty()
    }

    override fun dump() {
        println("CompositeGrid $countX x $countY")
        for (column in grids) for (g in column) g.dump()
    }

    companion object {
        /**
         * The margin is in plane units.
         */
        private const val MARGIN = 1.0e-3f
    }
}
