/*
 * Extends a warp grid, defined on the unit square of grid coordinates (u, v), to the whole plane.
 * computeLayout fits an affine frame (origin plus two axis vectors) to the grid's four corners.
 * mapPoint maps points outside the unit square by blending the grid's boundary points with that
 * frame across a band `margin` units wide, and beyond the band it uses the frame alone.
 * mapPointToCells goes the other way, turning a world point into grid coordinates by testing it
 * against quads that tile the same band; these quads are kept in cellCache. The frame, margin and
 * cell cache are shared state: computeLayout must run before mapping, and it clears the cache so
 * the cells are rebuilt from the new frame.
 */
package com.telvifen.cubism.doc.model.deformer.warp.grid

import app.text.Messages
import com.telvifen.cubism.doc.model.deformer.warp.bezier.CBezierGrid
import com.telvifen.cubism.doc.model.deformer.warp.bezier.CSimpleGrid
import com.telvifen.cubism.doc.model.deformer.warp.grid.boxGrid.CRectangleGrid
import com.telvifen.graphics3d.type.GVector2
import jp.lanlanex.graphics.transform.TransformException
import jp.lanlanex.util.C

/**
 * データをリアルタイムにすぐに拡張するクラスです。
 */
class GridExtender(grid: ICGrid) {
    /**
     * 参照しているグリッドです。
     */
    var currentGrid: ICGrid = ICGrid.emptyGrid()
        private set

    /**
     * Width of the blending band in grid units. Every assignment keeps it between 2 and 1024, so
     * 1/margin in mapPoint is always finite.
     */
    private var margin: Int = 2           // 近似のためのマージンを用意する
    var origin = GVector2()                  // 拡張されたグリッドの起点
        private set
    var xAxis = GVector2()                   // 拡張されたグリッドのX軸方向のベクトル
        private set
    var yAxis = GVector2()                   // 拡張されたグリッドのY軸方向のベクトル
        private set
    /**
     * Set at the start of each computeLayout. updateGrid passes it to isUpdated to decide whether
     * the same grid object needs a new layout.
     */
    private var updateTime: Long = 0        // レイアウトを計算した時刻

    /**
     * Holds SUB_GRID_COUNT slots, all reset to null by every computeLayout.
     */
    private var subGrids: Array<ICGrid?> = arrayOfNulls(SUB_GRID_COUNT)

    /**
     * 拡張されたグリッドの計算に必要なキャッシュ情報です。
     */
    private var cellCache: ArrayList<GridCell> = ArrayList()

    /**
     * The layout is computed once at construction. A TransformException is swallowed and its stack
     * trace printed only in debug mode; because computeLayout assigns currentGrid before sampling
     * corners, the extender then already refers to the new grid while its frame may be partly
     * updated.
     */
    init {
        try {
            computeLayout(grid)
        } catch (e: TransformException) {
            if (C.isDebug()) {
                e.printStackTrace()
            }
        }
    }

    /**
     * グリッドの更新処理を行います。
     *
     * @param grid   参照するグリッドオブジェクト
     */
    fun updateGrid(grid: ICGrid) {
        try {
            // Identity, not equality, decides whether the grid is new. A different but equal
            // object still triggers a full recompute, while the same object is recomputed only
            // when isUpdated reports a change since updateTime.
            if (grid !== currentGrid) { // 新しいグリッドか
                computeLayout(grid)
            } else if (grid.isUpdated(updateTime)) { // 前回の更新時刻から比較する
                computeLayout(currentGrid) // 4点の座標値を計算
            }
        } catch (e: TransformException) {

            if (C.isDebug()) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 現在のグリッドから原点と方向ベクトルを計算し直します。
     */
    fun rebuild() {
        // Unlike updateGrid, no exception is caught here, so anything computeLayout throws reaches
        // the caller.
        computeLayout(currentGrid)
    }

    /**
     * グリッドの結果の原点と方向ベクトルを計算します。
     *
     * @param grid 参照するグリッド
     */
    fun computeLayout(grid: ICGrid) {
        // The timestamp and grid are recorded before the corners are sampled, so a failure below
        // still leaves currentGrid pointing at the new grid.
        updateTime = System.currentTimeMillis()
        currentGrid = grid

        for (i in 0 until SUB_GRID_COUNT) {
            subGrids[i] = null
        }

        val control = Array(4) { FloatArray(2) }// 順番に、左下、右下、左上、右上

        // Corners are read at grid coordinates (0,0), (1,0), (0,1), (1,1), matching the order
        // noted above.
        grid.getPt(0f, 0f, control[0])
        grid.getPt(1f, 0f, control[1])
        grid.getPt(0f, 1f, control[2])
        grid.getPt(1f, 1f, control[3])

        // 4点の中心点を求める
        val centre = GVector2()
        (0..3).forEach { i ->
            centre.x += control[i][0]
            centre.y += control[i][1]
        }
        centre.x /= 4f
        centre.y /= 4f

        // 対角線から各軸方向ベクトルを求める
        val ax1 = control[3][0] - control[0][0]
        val ay1 = control[3][1] - control[0][1]
        val ax2 = control[1][0] - control[2][0]
        val ay2 = control[1][1] - control[2][1]

        // ax1/ay1 is the diagonal from corner (0,0) to (1,1), and ax2/ay2 runs from (0,1) to
        // (1,0). For a parallelogram O, O+X, O+Y, O+X+Y these are X+Y and X−Y, so half their sum
        // is X and half their difference is Y. Example: corners (0,0), (2,0), (0,4), (2,4) give
        // diagonals (2,4) and (2,−4), so xAxis = (2,0) and yAxis = (0,4).
        xAxis.x = (ax1 + ax2) * 0.5f
        xAxis.y = (ay1 + ay2) * 0.5f

        yAxis.x = (ax1 - ax2) * 0.5f
        yAxis.y = (ay1 - ay2) * 0.5f
        if (xAxis.x == 0f && xAxis.y == 0f) {
        }
        if (yAxis.x == 0f && yAxis.y == 0f) {
        }

        // 原点座標を算出する
        origin.x = centre.x - xAxis.x * 0.5f - yAxis.x * 0.5f
        // For a parallelogram the centre is origin + xAxis/2 + yAxis/2, so subtracting those
        // halves recovers the (0,0) corner; in the example the centre (1,2) gives origin (0,0).
        // For other quads this is an averaged frame, and origin need not equal the grid's (0,0)
        // point.
        origin.y = centre.y - xAxis.y * 0.5f - yAxis.y * 0.5f

        // 情報をクリアする
        cellCache.clear()
    }

    /**
     * 演算に使われるマージンを調整します。
     *
     * @param mode -1 の場合はグリッドの大きさから調整し、2 より大きい場合はマージンを 2 に戻します。
     */
    fun adjustMargin(mode: Int  = -1) {
        // Any mode above 2 resets margin to 2 after recomputing the layout. Modes 0, 1, 2 and
        // negatives other than −1 change nothing.
        if (mode > 2) {
            computeLayout(currentGrid)
            margin = 2
        }

        when (mode) {
            -1 -> { // グリッドの大きさによって調整される
                computeLayout(currentGrid)
                // The corners of the grid's bounding rectangle are expressed in the fitted frame
                // and measured from its centre (local 0.5, 0.5), so max is how many axis lengths
                // the bounds reach from that centre.
                val bounds = currentGrid.boundsRect
                val cornerMax = arrayOf(
                        mapCorner(this, bounds.minX, bounds.minY),
                        mapCorner(this, bounds.maxX, bounds.minY),
                        mapCorner(this, bounds.minX, bounds.maxY),
                        mapCorner(this, bounds.maxX, bounds.maxY))
                val result = FloatArray(8)
                (0..3).forEach {
                    result[it * 2 + 0] = Math.abs(cornerMax[it].x)
                    result[it * 2 + 1] = Math.abs(cornerMax[it].y)
                }
                val max = result.maxOrNull()!!
                // The value is rounded half-up, increased by one, then clamped to 2..1024. For
                // example, max = 3.2 gives (3.7).toInt() = 3, plus 1 = 4; max = 0.4 gives 0 + 1 =
                // 1, which is raised to 2.
                margin = Math.min(Math.max((max + 0.5f).toInt() + 1, 2), 1024)
            }
        }
    }


    /**
     * グリッドを拡張し、入力値から出力値を計算します。
     *
     * @param localX 入力されたX座標
     * @param localY 入力されたY座標
     * @param world 出力された座標
     */
    fun mapPoint(localX: Float, localY: Float, world: FloatArray): FloatArray? {
        // Kotlin's assert is checked only when JVM assertions are enabled.
        assert(currentGrid != ICGrid.emptyGrid())

        // 拡張パラメータ
        val mp1 = 1f / margin // マージンの逆数

        // buf receives the grid points sampled below, and mp1 turns a distance across the band
        // into a 0..1 fraction.
        val buf = FloatArray(2)
        // Only points strictly inside the square widened by margin on every side are blended.
        // Other points take the affine branch at the end, which gives the same value as the
        // blended formulas at the band's outer edge, so the mapping stays continuous there.
        if (-margin < localX && localX < 1 + margin && -margin < localY && localY < 1 + margin) {
            val cntX = gridColumnCount
            val cntY = rowCount
            // scaledX and scaledY place the point in grid-cell units along the edge it lies next
            // to, so each edge band is split into one strip per grid cell.
            val scaledX = localX * cntX // グリッドのセル単位の座標値に変換
            val scaledY = localY * cntY

            // localX ≤ 0 is the left side including its corners, localX ≥ 1 is the right side,
            // then come the bottom and top edges. A point with both coordinates strictly between 0
            // and 1 reaches the final else, which only prints to stderr and leaves world
            // unchanged; getPtWithExtend sends such points to the grid instead.
            if (localX <= 0) { // 左辺の時
                if (localY <= 0) { // 左下の角
                    currentGrid.getPt(0f, 0f, buf)
                    val px = buf[0]
                    val py = buf[1]
                    // The corner square spans local (−margin..0)². lx is the frame point (−margin,
                    // 0), ly is (0, −margin), rt is (−margin, −margin), and px is the grid's (0,0)
                    // corner.
                    val lxx = origin.x - margin * xAxis.x
                    val lxy = origin.y - margin * xAxis.y
                    val lyx = origin.x - margin * yAxis.x
                    val lyy = origin.y - margin * yAxis.y
                    val rtx = origin.x - margin * xAxis.x - margin * yAxis.x
                    val rty = origin.y - margin * xAxis.y - margin * yAxis.y
                    val gx = mp1 * (localX - (-margin))
                    val gy = mp1 * (localY - (-margin))
                    // The square is split along gx + gy = 1 into two linearly interpolated
                    // triangles. gx = gy = 0 gives rt and gx = gy = 1 gives px, while both
                    // formulas give ly at (1,0) and lx at (0,1), so the halves meet without a
                    // seam. Example with margin 2: local (−1, −1.5) gives gx = 0.5 and gy = 0.25,
                    // so the first triangle is used.
                    if (gx + gy <= 1) {
                        world[0] = rtx + (lyx - rtx) * gx + (lxx - rtx) * gy
                        world[1] = rty + (lyy - rty) * gx + (lxy - rty) * gy
                    } else {
                        world[0] = px + (lxx - px) * (1 - gx) + (lyx - px) * (1 - gy)
                        world[1] = py + (lxy - py) * (1 - gx) + (lyy - py) * (1 - gy)
                    }
                } else if (localY >= 1) { // 左上の角
                    currentGrid.getPt(0f, 1f, buf)
                    val px = buf[0]
                    val py = buf[1]
                    // Same scheme over (−margin..0) × (1..1+margin). lx is the frame point
                    // (−margin, 1), ly is (0, 1+margin), rt is (−margin, 1+margin), and px is the
                    // grid corner (0,1), reached at gx = 1, gy = 0.
                    val lxx = origin.x - margin * xAxis.x + 1 * yAxis.x
                    val lxy = origin.y - margin * xAxis.y + 1 * yAxis.y
                    val lyx = origin.x + (margin + 1f) * yAxis.x
                    val lyy = origin.y + (margin + 1f) * yAxis.y
                    val rtx = origin.x - margin * xAxis.x + (margin + 1f) * yAxis.x
                    val rty = origin.y - margin * xAxis.y + (margin + 1f) * yAxis.y
                    val gx = mp1 * (localX - (-margin))
                    val gy = mp1 * (localY - 1)
                    if (gx + gy <= 1) {
                        world[0] = lxx + (px - lxx) * gx + (rtx - lxx) * gy
                        world[1] = lxy + (py - lxy) * gx + (rty - lxy) * gy
                    } else {
                        world[0] = lyx + (rtx - lyx) * (1 - gx) + (px - lyx) * (1 - gy)
                        world[1] = lyy + (rty - lyy) * (1 - gx) + (py - lyy) * (1 - gy)
                    }
                } else {
                    // For the left edge strip, idxY picks the grid row. For example, cntY = 4 and
                    // localY = 0.6 give scaledY = 2.4, idxY = 2, fy = 0.4, tv = 0.5 and bv = 0.75.
                    // The decrement keeps idxY within 0..cntY−1 if scaledY reaches cntY.
                    var idxY = scaledY.toInt()
                    if (idxY == cntY)
                    // 上端にいた場合
                        idxY--

                    val fx = mp1 * (localX - (-margin))
                    val fy = scaledY - idxY
                    val tv = idxY / cntY.toFloat() // 一方の点のＹ方向の位置
                    val bv = (idxY + 1) / cntY.toFloat() // もう一方の点のＹ方向の位置
                    currentGrid.getPt(0f, tv, buf)
                    val ltx = buf[0]
                    val lty = buf[1]
                    currentGrid.getPt(0f, bv, buf)
                    val lbx = buf[0]
                    val lby = buf[1]
                    // tp and bp are the frame points (−margin, tv) and (−margin, bv) on the band's
                    // outer edge, reached at fx = 0. lt and lb are the grid boundary points (0,
                    // tv) and (0, bv), reached at fx = 1.
                    val tpx = origin.x - margin * xAxis.x + tv * yAxis.x // 拡張側の点
                    val tpy = origin.y - margin * xAxis.y + tv * yAxis.y
                    val bpx = origin.x - margin * xAxis.x + bv * yAxis.x
                    val bpy = origin.y - margin * xAxis.y + bv * yAxis.y
                    if (fx + fy <= 1) { // 三角形を求める
                        world[0] = tpx + (ltx - tpx) * fx + (bpx - tpx) * fy
                        world[1] = tpy + (lty - tpy) * fx + (bpy - tpy) * fy
                    } else {
                        world[0] = lbx + (bpx - lbx) * (1 - fx) + (ltx - lbx) * (1 - fy)
                        world[1] = lby + (bpy - lby) * (1 - fx) + (lty - lby) * (1 - fy)
                    }
                }
            } else if (1 <= localX) { // 右辺の時
                if (localY <= 0) { // 右下の角
                    currentGrid.getPt(1f, 0f, buf)
                    val px = buf[0]
                    val py = buf[1]
                    // The right-bottom corner covers (1..1+margin) × (−margin..0). lx is the frame
                    // point (1+margin, 0), ly is (1, −margin), rt is (1+margin, −margin), and px
                    // is the grid corner (1,0), reached at gx = 0, gy = 1.
                    val lxx = origin.x + (margin + 1f) * xAxis.x
                    val lxy = origin.y + (margin + 1f) * xAxis.y
                    val lyx = origin.x + 1 * xAxis.x - margin * yAxis.x
                    val lyy = origin.y + 1 * xAxis.y - margin * yAxis.y
                    val rtx = origin.x + (margin + 1f) * xAxis.x - margin * yAxis.x
                    val rty = origin.y + (margin + 1f) * xAxis.y - margin * yAxis.y
                    val gx = mp1 * (localX - 1)
                    val gy = mp1 * (localY - (-margin))
                    if (gx + gy <= 1) {
                        world[0] = lyx + (rtx - lyx) * gx + (px - lyx) * gy
                        world[1] = lyy + (rty - lyy) * gx + (py - lyy) * gy
                    } else {
                        world[0] = lxx + (px - lxx) * (1 - gx) + (rtx - lxx) * (1 - gy)
                        world[1] = lxy + (py - lxy) * (1 - gx) + (rty - lxy) * (1 - gy)
                    }
                } else if (localY >= 1) { // 右上の角
                    currentGrid.getPt(1f, 1f, buf)
                    val px = buf[0]
                    val py = buf[1]
                    // In the right-top corner over (1..1+margin)², px, the grid corner (1,1), is
                    // the gx = gy = 0 vertex, and rt, the frame point (1+margin, 1+margin), is the
                    // gx = gy = 1 vertex.
                    val lxx = origin.x + (margin + 1f) * xAxis.x + 1 * yAxis.x
                    val lxy = origin.y + (margin + 1f) * xAxis.y + 1 * yAxis.y
                    val lyx = origin.x + 1 * xAxis.x + (margin + 1f) * yAxis.x
                    val lyy = origin.y + 1 * xAxis.y + (margin + 1f) * yAxis.y
                    val rtx = origin.x + (margin + 1f) * xAxis.x + (margin + 1f) * yAxis.x
                    val rty = origin.y + (margin + 1f) * xAxis.y + (margin + 1f) * yAxis.y
                    val gx = mp1 * (localX - 1)
                    val gy = mp1 * (localY - 1)
                    if (gx + gy <= 1) {
                        world[0] = px + (lxx - px) * gx + (lyx - px) * gy
                        world[1] = py + (lxy - py) * gx + (lyy - py) * gy
                    } else {
                        world[0] = rtx + (lyx - rtx) * (1 - gx) + (lxx - rtx) * (1 - gy)
                        world[1] = rty + (lyy - rty) * (1 - gx) + (lxy - rty) * (1 - gy)
                    }
                } else {
                    var idxY = scaledY.toInt()
                    if (idxY == cntY)
                    // 上端にいた場合
                        idxY--

                    val fx = mp1 * (localX - 1)
                    val fy = scaledY - idxY
                    val tv = idxY / cntY.toFloat()
                    val bv = (idxY + 1) / cntY.toFloat()
                    currentGrid.getPt(1f, tv, buf)
                    val ltx = buf[0]
                    val lty = buf[1]
                    currentGrid.getPt(1f, bv, buf)
                    val lbx = buf[0]
                    val lby = buf[1]
                    val tpx = origin.x + (margin + 1f) * xAxis.x + tv * yAxis.x // 拡張側の点
                    val tpy = origin.y + (margin + 1f) * xAxis.y + tv * yAxis.y
                    val bpx = origin.x + (margin + 1f) * xAxis.x + bv * yAxis.x
                    val bpy = origin.y + (margin + 1f) * xAxis.y + bv * yAxis.y
                    if (fx + fy <= 1) { // 三角形を求める
                        world[0] = ltx + (tpx - ltx) * fx + (lbx - ltx) * fy
                        world[1] = lty + (tpy - lty) * fx + (lby - lty) * fy
                    } else {
                        world[0] = bpx + (lbx - bpx) * (1 - fx) + (tpx - bpx) * (1 - fy)
                        world[1] = bpy + (lby - bpy) * (1 - fx) + (tpy - bpy) * (1 - fy)
                    }
                }
            } else if (localY <= 0) { // 下辺の時
                // The bottom and top strips swap roles: fx is the fraction within grid column
                // idxX, fy is the fraction across the band, and lu and ru are the column's u
                // range.
                var idxX = scaledX.toInt()
                if (idxX == cntX)
                // 右端にいた場合
                    idxX--

                val fx = scaledX - idxX
                val fy = mp1 * (localY - (-margin))
                val lu = idxX / cntX.toFloat()
                val ru = (idxX + 1) / cntX.toFloat()
                currentGrid.getPt(lu, 0f, buf)
                val glx = buf[0]
                val gly = buf[1]
                currentGrid.getPt(ru, 0f, buf)
                val grx = buf[0]
                val gry = buf[1]
                // el and er are the frame points (lu, −margin) and (ru, −margin), reached at fy =
                // 0. gl and gr are grid points on v = 0, reached at fy = 1.
                val elx = origin.x + lu * xAxis.x - margin * yAxis.x // 拡張側の点
                val ely = origin.y + lu * xAxis.y - margin * yAxis.y
                val erx = origin.x + ru * xAxis.x - margin * yAxis.x
                val ery = origin.y + ru * xAxis.y - margin * yAxis.y
                if (fx + fy <= 1) {
                    world[0] = elx + (erx - elx) * fx + (glx - elx) * fy
                    world[1] = ely + (ery - ely) * fx + (gly - ely) * fy
                } else {
                    world[0] = grx + (glx - grx) * (1 - fx) + (erx - grx) * (1 - fy)
                    world[1] = gry + (gly - gry) * (1 - fx) + (ery - gry) * (1 - fy)
                }
            } else if (localY >= 1) { // 上辺の時
                var idxX = scaledX.toInt()
                if (idxX == cntX)
                // 右端にいた場合
                    idxX--

                val fx = scaledX - idxX
                // In the top strip fy counts outward from v = 1, so fy = 0 gives the grid points
                // gl and gr, and fy = 1 gives the frame points at v = 1+margin.
                val fy = mp1 * (localY - 1)
                val lu = idxX / cntX.toFloat()
                val ru = (idxX + 1) / cntX.toFloat()
                currentGrid.getPt(lu, 1f, buf)
                val glx = buf[0]
                val gly = buf[1]
                currentGrid.getPt(ru, 1f, buf)
                val grx = buf[0]
                val gry = buf[1]
                val elx = origin.x + lu * xAxis.x + (margin + 1f) * yAxis.x // 拡張側の点
                val ely = origin.y + lu * xAxis.y + (margin + 1f) * yAxis.y
                val erx = origin.x + ru * xAxis.x + (margin + 1f) * yAxis.x
                val ery = origin.y + ru * xAxis.y + (margin + 1f) * yAxis.y
                if (fx + fy <= 1) {
                    world[0] = glx + (grx - glx) * fx + (elx - glx) * fy
                    world[1] = gly + (gry - gly) * fx + (ely - gly) * fy
                } else {
                    world[0] = erx + (elx - erx) * (1 - fx) + (grx - erx) * (1 - fy)
                    world[1] = ery + (ely - ery) * (1 - fx) + (gry - ery) * (1 - fy)
                }
            } else {
                // グリッド内部の点はここでは計算しない
                System.err.printf("error calc : %.4f , %.4f\t\t\t\t\t@@GridExtend2\n", localX, localY)
            }
        } else {
            // グリッド外
            world[0] = origin.x + localX * xAxis.x + localY * yAxis.x
            world[1] = origin.y + localX * xAxis.y + localY * yAxis.y
        }
        // The caller's world array is returned in every branch, including the interior branch
        // where it is left unchanged.
        return world
    }

    /**
     * グリッド座標 (localX, localY) の点を求めます。単位正方形の内側はグリッドから、外側は
     * 拡張されたグリッドから求めます。
     */
    fun getPtWithExtend(localX: Float, localY: Float, world: FloatArray): FloatArray? =
        if (localX in 0f..1f && localY in 0f..1f) currentGrid.getPt(localX, localY, world) else mapPoint(localX, localY, world)

    /**
     * グリッドの縦方向のセルの数です。
     *
     * CSimpleGrid・CBezierGrid以外だった場合は1となります。
     */
    val rowCount: Int
        get() {
            // The row count splits the left and right bands. Any grid type other than the three
            // handled here is logged in debug mode and treated as 1.
            val grid = currentGrid
            if (grid is CSimpleGrid) {
                return grid.row
            }

            if (grid is CBezierGrid) {
                return grid.transformRow
            }

            if (grid is CRectangleGrid) {
                return 1
            }

            if (C.isDebug()) {
                C.logError(
                        Throwable(Messages.translate("CUBI-1793") + grid), false)
            }
            return 1
        }

    /**
     * グリッドの横方向のセルの数です。
     *
     * CSimpleGrid・CBezierGrid以外だった場合は1となります。
     */
    val gridColumnCount: Int
        get() {
            // The column count splits the bottom and top bands, with the same fallback to 1 as
            // rowCount.
            val grid = currentGrid
            if (grid is CSimpleGrid) {
                return grid.col
            }

            if (grid is CBezierGrid) {
                return grid.transformCol
            }

            if (grid is CRectangleGrid) {
                return 1
            }
            if (C.isDebug()) {
                C.logError(
                        Throwable(Messages.translate("CUBI-1793") + grid), false)
            }
            return 1
        }


    /**
     * 拡張されたグリッドのセルから、座標をグリッドのローカル座標へ変換します。
     *
     * @param localX  変換するX座標
     * @param localY  変換するY座標
     * @param world   複数のセルが該当した場合に最も近い結果を選ぶための基準点。nullの場合は最初に見つかった結果を返す
     * @param work    結果を格納する配列
     * @return 変換された座標。求められない場合はnull
     */
    fun mapPointToCells(localX: Float, localY: Float, world: GVector2?, work: FloatArray): FloatArray? {
        assert(currentGrid != ICGrid.emptyGrid())

        val gvec = FloatArray(2)
        val cellCountX = gridColumnCount//        グリッドの横方向のセルの数
        val cellCountY = rowCount//        グリッドの縦方向のセルの数

        // The cache is built lazily from the current frame and margin: four corner squares, one
        // bottom and one top cell per column, and one left and one right cell per row. For
        // example, 3 columns and 2 rows give 4 + 6 + 4 = 14 cells, covering the same regions
        // mapPoint blends over.
        val m = margin.toFloat()
        // キャッシュが空の場合
        if (cellCache.size == 0) {
            // 四隅のセルを追加する
            cellCache.add(GridCell(-m, -m, 0f, -m, -m, 0f, 0f, 0f))
            // Each GridCell takes the corners (minU,minV), (maxU,minV), (minU,maxV), (maxU,maxV)
            // in grid coordinates; this one spans u 1..1+m and v −m..0.
            cellCache.add(GridCell(1f, -m, m + 1, -m, 1f, 0f, m + 1, 0f))
            cellCache.add(GridCell(-m, 1f, 0f, 1f, -m, m + 1, 0f, m + 1))
            cellCache.add(GridCell(1f, 1f, m + 1, 1f, 1f, m + 1, m + 1, m + 1))

            // 上下の帯のセルを追加する
            for (n in 0..cellCountX - 1) {
                // idx and next are the column's u range; for example, n = 1 of 3 gives 1/3 and
                // 2/3.
                val idx = n / cellCountX.toFloat()
                val next = idx + 1.0f / cellCountX
                cellCache.add(GridCell(idx, -m, next, -m, idx, 0f, next, 0f))
                cellCache.add(GridCell(idx, 1f, next, 1f, idx, m + 1, next, m + 1))
            }
            // 左右の帯のセルを追加する
            for (n in 0..cellCountY - 1) {
                val idx = n / cellCountY.toFloat()
                val next = idx + 1.0f / cellCountY
                cellCache.add(GridCell(-m, idx, 0f, idx, -m, next, 0f, next))
                cellCache.add(GridCell(1f, idx, m + 1, idx, 1f, next, m + 1, next))
            }
        }

        // A NaN astxx marks that no cell has matched yet. astyy and asth hold the best match so
        // far and its squared distance to world.
        var astxx = Float.NaN
        var astyy = 0f
        var asth = 0f
        var cell: GridCell
        var rc: FloatArray?
        for (i in cellCache.indices) {
            cell = cellCache[i]
            // The matched values are copied into astxx and astyy before the next cell is tried,
            // because later calls may write into the same work array.
            rc = cell.mapPoint(localX, localY, work)
            if (rc != null) {
                if (world == null) {
                    // 該当する点を見つけた場合
                    return rc
                } else {
                    if (astxx.isNaN()) {
                        // 過去に一度もない場合
                        astxx = rc[0]
                        astyy = rc[1]
                        gvec[0] = world.x - rc[0]
                        gvec[1] = world.y - rc[1]
                        asth = gvec[0] * gvec[0] + gvec[1] * gvec[1]
                    } else {
                        gvec[0] = world.x - rc[0]
                        gvec[1] = world.y - rc[1]
                        val th = gvec[0] * gvec[0] + gvec[1] * gvec[1]
                        // The strict comparison keeps the earlier cell on a tie. Distance is
                        // measured between world and the result in grid coordinates, so world
                        // serves as a reference point in grid coordinates.
                        if (asth > th) {
                            // このデータの方が距離が短い場合
                            astxx = rc[0]
                            astyy = rc[1]
                            asth = th
                        }
                    }
                }
            }
        }

        if (!astxx.isNaN()) {
            // 近くのセルが見つかった場合
            work[0] = astxx
            work[1] = astyy
            return work
        }

        // どのセルにも含まれない場合は軸から直接求める
        val tmp = GVector2.toLocal(localX, localY, origin, xAxis, yAxis) ?: return null
        // The fallback inverts the affine frame directly, matching mapPoint's outer branch. It
        // returns null only when toLocal returns null.
        work[0] = tmp[0]
        work[1] = tmp[1]
        return work
    }


    /**
     * Corner world positions are computed once at construction from the outer extender's frame and
     * currentGrid, so a cell no longer fits after the layout changes; computeLayout empties
     * cellCache so cells are rebuilt. The parameters sx, sy are the (maxU,minV) corner, and ex, ey
     * are the (minU,maxV) corner.
     */
    inner class GridCell(minU: Float, minV: Float, sx: Float, sy: Float, ex: Float, ey: Float , maxUx: Float, maxVx: Float) {
        private var lb: GVector2 // (minU, minV) の点
        private var rt: GVector2 // (maxU, minV) の点
        private var lt: GVector2 // (minU, maxV) の点
        private var rb: GVector2 // (maxU, maxV) の点

        private var minU: Float
        private var minV: Float
        private var maxU: Float
        private var maxV: Float

        init {

            this.lb = toPoint(minU, minV)
            this.rt = toPoint(sx, sy)
            this.lt = toPoint(ex, ey)
            this.rb = toPoint(maxUx, maxVx)

            this.minU = minU
            this.minV = minV
            this.maxU = maxUx
            this.maxV = maxVx
        }

        /**
         * A corner with any coordinate outside 0..1 is taken from the affine frame, and otherwise
         * from the grid itself. Corners on the grid boundary, such as (0,0), therefore match the
         * grid exactly.
         */
        private fun toPoint(u: Float, v: Float): GVector2 {
            val xy = FloatArray(2)
            if (u < 0 || v < 0 || 1 < u || 1 < v) {
                xy[0] = origin.x + xAxis.x * u + yAxis.x * v
                xy[1] = origin.y + xAxis.y * u + yAxis.y * v
            } else {
                currentGrid.getPt(u, v, xy)
            }
            return GVector2(xy[0], xy[1])
        }

        fun mapPoint(localX: Float, localY: Float, work: FloatArray): FloatArray? {
            val work = QuadInterpolator.inverse(localX, localY, lb, rt, lt, rb, work) ?: return null
            // The result of QuadInterpolator.inverse is treated as a 0..1 fraction within the cell
            // and scaled into the cell's u, v range. For a bottom cell with u 1/3..2/3 and v
            // −2..0, a result of (0.5, 0.5) gives (0.5, −1).
            work[0] = minU + (maxU - minU) * work[0]
            work[1] = minV + (maxV - minV) * work[1]
            return work
        }
    }


    companion object {
        private val TWO_PI = 3.1415926535f * 2
        /**
         * Sets the size of subGrids.
         */
        private const val SUB_GRID_COUNT = 9

        private val MAX_DIVISIONS = 30

        private val STEP = 1.0f / MAX_DIVISIONS
        private val EPSILON = 1.0e-4

        /**
         * 座標を拡張グリッドの軸を基準としたローカル座標に変換し、中心からの差を返します。
         *
         * @param dx 入力されたX座標
         * @param dy 入力されたY座標
         */
        private fun mapCorner(extender: GridExtender, dx: Float, dy: Float): GVector2 {
            // Coordinates are taken in the extender's frame, where the fitted quad spans 0..1 on
            // both axes; subtracting 0.5 then measures from its centre.
            var ret: FloatArray? = GVector2.toLocal(dx, dy, extender.origin, extender.xAxis, extender.yAxis)

            // When toLocal returns null, the corner is treated as local (1,1), that is offset
            // (0.5, 0.5), so adjustMargin still gets a finite value.
            if (ret == null) {
                ret = FloatArray(2)
                ret[0] = 1f
                ret[1] = 1f
            }
            ret[0] -= 0.5f
            ret[1] -= 0.5f

            return GVector2(ret[0], ret[1])
        }
    }

}
