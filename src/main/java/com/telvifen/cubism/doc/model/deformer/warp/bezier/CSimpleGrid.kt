/*
 * Stores a col x row grid of vertices as a flat x,y array and maps between grid coordinates (s, t)
 * in [0,1]² and points on the plane. getPt finds the cell from s and t and interpolates its four
 * corners. get01_ex inverts this with inverseInCell: it first tries an optional hinted cell, then
 * every cell row by row. Edits through PointRef, blend and reinit call setDirty, which clears the
 * cached bounds and stamps lastUpdated for isUpdated.
 */
package com.telvifen.cubism.doc.model.deformer.warp.bezier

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
 * [col] x [row] のセルを持つ格子。格子点 (i, j) は [points] の (i + j*(col+1))*2 にある（x, y の順）。
 *
 * セルの中は、[isQuad] なら双線形に、そうでなければ対角線 s+t=1 で分けた二つの三角形で線形に
 * 補間する（ワープデフォーマの変形と同じ）。
 */
class CSimpleGrid() : ACGrid() {

    /**
     * The defaults, col = row = 1 with 8 floats, describe a single cell whose four vertices all
     * sit at the origin.
     */
    var col: Int = 1
        private set

    var row: Int = 1
        private set

    var points: FloatArray = FloatArray(8)
        private set

    var isQuad: Boolean = false

    /**
     * Holds the time in milliseconds of the last setDirty call; isUpdated compares against it.
     */
    private var lastUpdated = 0L

    /**
     * getBoundsRect fills this cache and setDirty clears it. The field is marked transient, so it
     * is kept out of serialized state.
     */
    @Transient
    private var bounds: GRectF? = null

    constructor(col: Int, row: Int, points: FloatArray) : this() {
        // The vertices occupy the first (col+1)*(row+1)*2 values. For example, a 2x1 grid needs 12
        // floats.
        require(col >= 1 && row >= 1 && points.size >= (col + 1) * (row + 1) * 2) { "illegal grid : $col x $row / ${points.size}" }
        this.col = col
        this.row = row
        this.points = points
    }

    /**
     * Vertex (i, j) starts at index (i + j*(col+1))*2. For example, with col = 2, vertex (1,1)
     * starts at (1+3)*2 = 8.
     */
    private fun px(i: Int, j: Int): Float = points[(i + j * (col + 1)) * 2]
    private fun py(i: Int, j: Int): Float = points[(i + j * (col + 1)) * 2 + 1]

    override fun getPt(s01: Float, t01: Float, ret: FloatArray): FloatArray {
        val fx = s01 * col
        val fy = t01 * row
        // Clamping sends s01 = 1 into the last cell with t1 = 1, rather than to a column index of
        // col, which has no cell. For example, with col = 4 and s = 1, fx = 4, i = 3 and t1 = 1.
        // Values outside [0,1] are extrapolated from the edge cell.
        val i = fx.toInt().coerceIn(0, col - 1)
        val j = fy.toInt().coerceIn(0, row - 1)
        val t1 = fx - i
        val t2 = fy - j
        if (isQuad) {
            val a = (1 - t1) * (1 - t2)
            val b = t1 * (1 - t2)
            val c = (1 - t1) * t2
            val d = t1 * t2
            ret[0] = px(i, j) * a + px(i + 1, j) * b + px(i, j + 1) * c + px(i + 1, j + 1) * d
            ret[1] = py(i, j) * a + py(i + 1, j) * b + py(i, j + 1) * c + py(i + 1, j + 1) * d
        } else if (t1 + t2 < 1) {
            ret[0] = px(i, j) * (1 - t1 - t2) + px(i + 1, j) * t1 + px(i, j + 1) * t2
            ret[1] = py(i, j) * (1 - t1 - t2) + py(i + 1, j) * t1 + py(i, j + 1) * t2
        } else {
            // At t1 = t2 = 1 the weights are 1, 0 and 0, so the result is exactly vertex (i+1,
            // j+1).
            ret[0] = px(i + 1, j + 1) * (t1 - 1 + t2) + px(i, j + 1) * (1 - t1) + px(i + 1, j) * (1 - t2)
            ret[1] = py(i + 1, j + 1) * (t1 - 1 + t2) + py(i, j + 1) * (1 - t1) + py(i + 1, j) * (1 - t2)
        }
        return ret
    }

    override fun get01(px: Float, py: Float, ret: FloatArray): FloatArray? = get01_ex(px, py, null, ret)

    /**
     * [get01] と同じ。[colRowPoint01] があれば、そのグリッド座標を含むセルから調べ始める
     * （前回の結果の近くを探すとき速い）。
     */
    fun get01_ex(px: Float, py: Float, colRowPoint01: GVector2?, ret: FloatArray): FloatArray? {
        // The hint converts a previous grid coordinate back to its cell. If the point is still in
        // that cell, the full scan is skipped.
        if (colRowPoint01 != null) {
            val i = (colRowPoint01.x * col).toInt().coerceIn(0, col - 1)
            val j = (colRowPoint01.y * row).toInt().coerceIn(0, row - 1)
            if (inverseInCell(i, j, px, py, ret) != null) return ret
        }
        // ret is written only when a cell accepts the point, so a failed hint leaves no stale
        // values in it.
        for (j in 0 until row) {
            for (i in 0 until col) {
                if (inverseInCell(i, j, px, py, ret) != null) return ret
            }
        }
        // Returns null when no cell contains the point within tolerance.
        return null
    }

    /** セル (i, j) の中にあれば、そのグリッド座標を [ret] に入れて返す */
    private fun inverseInCell(i: Int, j: Int, x: Float, y: Float, ret: FloatArray): FloatArray? {
        val x00 = px(i, j); val y00 = py(i, j)
        val x10 = px(i + 1, j); val y10 = py(i + 1, j)
        val x01 = px(i, j + 1); val y01 = py(i, j + 1)
        val x11 = px(i + 1, j + 1); val y11 = py(i + 1, j + 1)
        // This cheap bounding-box rejection runs before any solving. Points up to EPS outside a
        // cell's box are still tested.
        if (x < minOf(x00, x10, x01, x11) - EPS || x > maxOf(x00, x10, x01, x11) + EPS ||
                y < minOf(y00, y10, y01, y11) - EPS || y > maxOf(y00, y10, y01, y11) + EPS) return null

        var t1: Float
        var t2: Float
        if (isQuad) {
            // inverseBilinear takes its corners in the order p00, p10, p11, p01, so the two far
            // corners are passed swapped relative to the locals above.
            val r = GridInterpolation.inverseBilinear(GVector2(x00, y00), GVector2(x10, y10), GVector2(x11, y11), GVector2(x01, y01), GVector2(x, y), FloatArray(2))
                    ?: return null
            t1 = r[0]
            t2 = r[1]
            // A bilinear solution is accepted only if both parameters lie in [0,1] within EPS_T.
            if (t1 < -EPS_T || t1 > 1 + EPS_T || t2 < -EPS_T || t2 > 1 + EPS_T) return null
        } else {
            // 下の三角形 (00, 10, 01)
            val a = barycentric(x - x00, y - y00, x10 - x00, y10 - y00, x01 - x00, y01 - y00)
            // In the lower triangle the barycentric weights of the 10 and 01 edges are t1 and t2
            // directly.
            if (a != null && a[0] >= -EPS_T && a[1] >= -EPS_T && a[0] + a[1] <= 1 + EPS_T) {
                t1 = a[0]
                t2 = a[1]
            } else {
                // 上の三角形 (11, 01, 10): p = p11 + (p01-p11)(1-t1) + (p10-p11)(1-t2)
                val b = barycentric(x - x11, y - y11, x01 - x11, y01 - y11, x10 - x11, y10 - y11) ?: return null
                if (b[0] < -EPS_T || b[1] < -EPS_T || b[0] + b[1] > 1 + EPS_T) return null
                // The upper triangle is measured from vertex 11, so its weights are converted back
                // as t = 1 - weight.
                t1 = 1 - b[0]
                t2 = 1 - b[1]
            }
        }
        // Clamping drops the tolerance overshoot so the result stays inside this cell. For
        // example, with col = 4, i = 1 and t1 = 0.5, s is (1 + 0.5)/4 = 0.375.
        ret[0] = ((i + t1.coerceIn(0f, 1f)) / col)
        ret[1] = ((j + t2.coerceIn(0f, 1f)) / row)
        return ret
    }

    private fun barycentric(dx: Float, dy: Float, ex: Float, ey: Float, fx: Float, fy: Float): FloatArray? {
        // A zero determinant means the triangle is degenerate, because its two edges are parallel.
        // Callers then treat the point as not found.
        val det = ex * fy - ey * fx
        if (det == 0f) return null
        // Cramer's rule solves d = a·e + b·f for a and b.
        return floatArrayOf((dx * fy - dy * fx) / det, (ex * dy - ey * dx) / det)
    }

    /**
     * copyOf trims the array to the vertex values, so any extra floats in points do not widen the
     * bounds.
     */
    override fun getBoundsRect(): GRectF = bounds ?: GRectF(points.copyOf((col + 1) * (row + 1) * 2)).also { bounds = it }

    override fun canInterpolate(tgrid: ICGrid): Boolean = tgrid is CSimpleGrid && tgrid.col == col && tgrid.row == row

    /**
     * Produces one PointRef per vertex. Its index is the vertex number, and its pos is the
     * transformed position.
     */
    override fun getAllPointRef(trans: VectorTransform, target: Boolean): List<IPointRef> =
        (0 until (col + 1) * (row + 1)).map { PointRef(this, it, trans.transform(GVector2(points[it * 2], points[it * 2 + 1]))) }

    override fun getCompatiblePointRef(point: IPointRef, trans: VectorTransform): IPointRef? {
        val index = (point as? PointRef)?.index ?: return null
        // Rejects indices from a grid with more vertices than this one.
        if (index >= (col + 1) * (row + 1)) return null
        return PointRef(this, index, trans.transform(GVector2(points[index * 2], points[index * 2 + 1])))
    }

    override fun setDirty() {
        bounds = null
        lastUpdated = System.currentTimeMillis()
    }

    override fun isUpdated(lastMiliSec: Long): Boolean = lastUpdated > lastMiliSec

    override fun blend(that: IBlendable, weightOfThat: Float) {
        val other = that as CSimpleGrid
        // Adds the weighted values element by element, for example 2 + 4*0.5 = 4. other.points
        // must be at least as long as points.
        for (k in points.indices) points[k] += other.points[k] * weightOfThat
        setDirty()
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CSimpleGrid
        col = src.col
        row = src.row
        isQuad = src.isQuad
        // Copying the array keeps later edits on either grid from reaching the other.
        points = src.points.copyOf()
        setDirty()
    }

    override fun dump() {
        println("CSimpleGrid $col x $row")
        // Prints one line per grid row, with vertices ordered by column.
        for (j in 0..row) println((0..col).joinToString(" ") { i -> String.format("(%.2f, %.2f)", px(i, j), py(i, j)) })
    }

    /** 格子点 [index] */
    class PointRef(override val owner: CSimpleGrid, val index: Int, override val pos: GVector2) : IPointRef {
        /**
         * Moves the vertex by a fraction weight of the way toward the target. For example, x = 2
         * with a target of 6 and weight 0.5 gives 4; weight 1 lands exactly on the target.
         */
        override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
            val p = owner.points
            p[index * 2] += (posOnLocal.x - p[index * 2]) * weight
            p[index * 2 + 1] += (posOnLocal.y - p[index * 2 + 1]) * weight
            owner.setDirty()
        }
    }

    companion object {
        /**
         * EPS is in plane units and is used for the bounding-box test. EPS_T is in cell-parameter
         * units and is used for the solved (t1, t2).
         */
        private const val EPS = 1.0e-3f
        private const val EPS_T = 1.0e-4f
    }
}
