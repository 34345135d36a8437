/*
 * Holds a warp grid of Bezier points, each an anchor with up to four handles, in bezierPtRef
 * indexed [column][row], and turns it into a sampled mesh for point queries. createBoxGrid builds
 * one subdivided grid per cell from BezierCell and BezierGridBuilder, and createSimpleGrid samples
 * that grid at transformCol x transformRow divisions. update caches the sampled mesh and the
 * bounds. get01, get01_ex, getPt and getBoundsRect call update first whenever dirty is set. Every
 * mutation (transform, blend, reinit, setTransformDiv, BezierPointRef.moveToOnLocal) calls
 * setDirty, so the cache is rebuilt on the next query. BezierPointRef exposes single anchors or
 * handles for picking and dragging.
 */
package com.telvifen.cubism.doc.model.deformer.warp.bezier

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.deformer.warp.grid.ACGrid
import com.telvifen.cubism.doc.model.deformer.warp.grid.ICGrid
import com.telvifen.cubism.doc.model.deformer.warp.grid.GridBounds
import com.telvifen.cubism.doc.model.deformer.warp.grid.GridCell
import com.telvifen.cubism.doc.model.deformer.warp.grid.boxGrid.CBox
import com.telvifen.cubism.doc.model.deformer.warp.grid.compositeGrid.CompositeGrid
import com.telvifen.cubism.setting.SettingIcons
import com.telvifen.doc.selection.DistancedPoint
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CAffine
import com.telvifen.type.CArrayList
import com.telvifen.type.CIcon
import jp.lanlanex.graphics.interpolate.InterpolateException
import jp.lanlanex.util.L
import kotlin.math.ln
import kotlin.math.pow

class CBezierGrid() : ACGrid(), ICTreeAccessible {

	/**
	 * Has one more entry than there are cells in each direction. bezierCol and bezierRow are
	 * derived from its lengths, and an empty array makes both -1.
	 */
	var bezierPtRef = emptyArray<Array<CBezierPt>>()
		internal set

	/** CSimpleGrid を生成する際の分割数 */
	var transformCol = DEFAULT_TRANSFORM_DIV_LOADED
		/**
		 * createSimpleGrid samples the Bezier surface at this many divisions across; a value of 0
		 * or less falls back to DEFAULT_TRANSFORM_DIV_NEW.
		 */
		internal set
	var transformRow = DEFAULT_TRANSFORM_DIV_LOADED
		internal set

	/**
	 * While true, buffGrid and buffRect are stale. It starts true so the first query builds them.
	 * It is not part of the serialized state.
	 */
	@Transient
	internal var dirty = true

	@Transient
	internal var buffGrid: CSimpleGrid? = null

	@Transient
	internal var buffRect: GRectF? = null

	/**
	 * Timestamp in milliseconds of the last setDirty call; isUpdated compares against it.
	 */
	internal var lastUpdated: Long = 0


	/** コンストラクタ　指定した分割数の Bezier 格子を生成（要素はダミーで埋める） */
	constructor(col: Int, row: Int) : this() {
		// col and row count cells, so the array gets one extra point each way. For example, col=2,
		// row=3 gives 3 x 4 slots, all holding the shared DUMMY_BEZIER until a caller replaces
		// them.
		if (col < 1 || row < 1) {
			throw RuntimeException(Messages.translate("CUBI-1122") + "" + col + " , " + row)
		}

		// 全要素を空で埋める
		bezierPtRef = Array(col + 1) { Array(row + 1) { DUMMY_BEZIER } }
	}


	/** コンストラクタ　外から要素数を指定して生成するのに使用*/
	constructor(boundsRect: GRectF, col: Int, row: Int) : this() {
		if (col < 1 || row < 1) {
			throw RuntimeException(Messages.translate("CUBI-1122") + "" + col + " , " + row)
		}

		// TODO: rect のチェック

		val rect = GRectF(boundsRect.x, boundsRect.y, boundsRect.width, boundsRect.height)

		// 使う時には格子の幅指定の都合から1引いて使う
		bezierPtRef = Array(col + 1) { Array(row + 1) { DUMMY_BEZIER } }

		// コントロールポイントの長さ  3分割するので格子の3倍の大きさ
		val cpx = rect.getWidth() / (col * 3)
		// Handle length is one third of a cell. Example: width 300 with col=3 gives cells of 100
		// and cpx = 33.3, so each cell edge is split into thirds.
		val cpy = rect.getHeight() / (row * 3)

		// The outer loop runs over rows and the inner loop over columns, but points are stored
		// [j][i], so the column index comes first.
		for (i in 0..row) {
			for (j in 0..col) {
				// bezier 格子を作成
				val bpt = CBezierPt()
				this.bezierPtRef[j][i] = bpt
				// Example: rect.x=0, width 300, col=3 and j=2 give x = 200.
				val x = rect.getX() + j * rect.getWidth() / col
				val y = rect.getY() + i * rect.getHeight() / row
				bpt.setAnchor(GVector2(x, y))
				// Handles that would point outside the grid are left null: the left column has no
				// cw, the right column no ce, the top row no cn and the bottom row no cs.
				// moveToOnLocal relies on this to find neighbours.
				if (j != 0) {
					bpt.setCw(GVector2(x - cpx, y))
				}
				if (j != col) {
					bpt.setCe(GVector2(x + cpx, y))
				}
				if (i != 0) {
					bpt.setCn(GVector2(x, y - cpy))
				}
				if (i != row) {
					bpt.setCs(GVector2(x, y + cpy))
				}
			}
		}
	}


	/** コンストラクタ　各点を外から設定して生成*/
	constructor(refPtRef: Array<Array<CBezierPt>>) : this() {
		// Needs at least 2 x 2 points, that is one cell. The given array is adopted as-is, so
		// later writes through either reference are seen by both.
		if (refPtRef.size < 2 || refPtRef[0].size < 2) {
			throw RuntimeException(
                    Messages.translate("CUBI-1122") + refPtRef.size +
                            " , " + refPtRef[0].size)
		}
		bezierPtRef = refPtRef
	}


	/** コンストラクタ　4 隅の Bezier 点から 1x1 の格子を生成 */
	constructor(nw: CBezierPt, ne: CBezierPt, sw: CBezierPt, se: CBezierPt) : this() {
		// Column index first: ne is column 1, row 0, and sw is column 0, row 1.
		bezierPtRef = Array(2) { Array(2) { DUMMY_BEZIER } }
		bezierPtRef[0][0] = nw
		bezierPtRef[1][0] = ne
		bezierPtRef[0][1] = sw
		bezierPtRef[1][1] = se
	}


	/** v1 と v2 を t で補間する。v1 が null の場合は null */
	fun interpolate(v1: GVector2?, v2: GVector2?, t: Float): GVector2? {
		// When v1 is non-null, v2 must also be non-null, or the !! throws a NullPointerException.
		return if (v1 == null) null else v1.interpolate(v2!!, t)
	}


	/** コンストラクタ  Boxと同等の bezier グリッドを生成する */
	constructor(topLeft: GVector2, topRight: GVector2, bottomLeft: GVector2,
	            bottomRight: GVector2) : this() {
		bezierPtRef = Array(2) { Array(2) { DUMMY_BEZIER } }
		// Arguments are in the order anchor, cn, cs, cw, ce. Each corner gets handles only toward
		// its two neighbouring corners, placed at t = 1/3 along the straight edge, so the cell
		// matches a plain box.
		bezierPtRef[0][0] = CBezierPt(topLeft,
		                              null as GVector2?,
		                              interpolate(topLeft, bottomLeft, 1f / 3f),
		                              null as GVector2?,
		                              interpolate(topLeft, topRight, 1f / 3f))
		bezierPtRef[1][0] = CBezierPt(topRight,
		                              null as GVector2?,
		                              interpolate(topRight, bottomRight, 1f / 3f),
		                              interpolate(topRight, topLeft, 1f / 3f),
		                              null as GVector2?)
		bezierPtRef[0][1] = CBezierPt(bottomLeft,
		                              interpolate(bottomLeft, topLeft, 1f / 3f),
		                              null as GVector2?,
		                              null as GVector2?,
		                              interpolate(bottomLeft, bottomRight, 1f / 3f))
		bezierPtRef[1][1] = CBezierPt(bottomRight,
		                              interpolate(bottomRight, topRight, 1f / 3f),
		                              null as GVector2?,
		                              interpolate(bottomRight, bottomLeft, 1f / 3f),
		                              null as GVector2?)
	}


	fun getBezierPtAt(col: Int, row: Int): CBezierPt {
		// These checks run only when JVM assertions are enabled; the array access itself throws
		// for indices outside the array.
		assert(0 <= col && col <= this.bezierCol + 1, { "$col is out of range ( 0.. " + this.bezierCol + ")" })
		assert(0 <= row && row <= this.bezierRow + 1, { "$row is out of range ( 0.. " + this.bezierRow + ")" })
		return bezierPtRef[col][row]
	}


	/** 指定された格子と補間可能かどうか  */
	override fun canInterpolate(tgrid: ICGrid): Boolean {
		throw UnsupportedOperationException("not implemented : ")
	}


	override fun getNearestPointRef(pin: GVector2, trans: VectorTransform,
	                                target: Boolean): BezierPointRef? {

		val fp = getAllPointRef(trans, target)
		var closest: DistancedPoint<IPointRef>? = null
		// Positions come from getAllPointRef, so pin must be in the same transformed space.
		// Squared distance is used because it gives the same ordering as the true distance without
		// a square root.
		for (ptRef in fp) {
			var dp = DistancedPoint<IPointRef>(ptRef, ptRef.pos,
			                        (ptRef.pos.x - pin.x) * (ptRef.pos.x - pin.x) + (ptRef.pos.y - pin.y) * (ptRef.pos.y - pin.y))
			// A candidate replaces the current best when it is closer or equally close, so on ties
			// the later point wins. The order is anchor, ce, cw, cs, cn for each point, column by
			// column. An empty list returns null.
			if (closest == null) {
				closest = dp
			} else if (closest.distanceSq < dp.distanceSq) {
				// 現時点での closest の方が近いのでそのまま
			} else {
				closest = dp
			}
		}

		return closest?.point as BezierPointRef?
	}


	override fun getAllPointRef(trans: VectorTransform, target: Boolean): List<BezierPointRef> {
		val ary = CArrayList<BezierPointRef>()

		val bezierCol = this.bezierCol
		val bezierRow = this.bezierRow

		for (i in 0..bezierCol) {
			for (j in 0..bezierRow) {
				val be = bezierPtRef[i][j]
				// Every reference is created with linked = true, so dragging an anchor picked here
				// also adjusts the neighbouring handles.
				ary.add(BezierPointRef(this, toDst(trans, be.anchor), be, i, j,
				                       PointKind.ANCHOR, true))
				if (be.ce != null) {
					ary.add(BezierPointRef(this, toDst(trans, be.ce!!), be, i, j,
					                       PointKind.CONTROL_E, true))
				}
				if (be.cw != null) {
					ary.add(BezierPointRef(this, toDst(trans, be.cw!!), be, i, j,
					                       PointKind.CONTROL_W, true))
				}
				if (be.cs != null) {
					ary.add(BezierPointRef(this, toDst(trans, be.cs!!), be, i, j,
					                       PointKind.CONTROL_S, true))
				}
				if (be.cn != null) {
					ary.add(BezierPointRef(this, toDst(trans, be.cn!!), be, i, j,
					                       PointKind.CONTROL_N, true))
				}

			}
		}
		return ary
	}

	private fun toDst(trans: VectorTransform, src: GVector2): GVector2 {
		// With the default transform, the source vector itself is returned. BezierPointRef still
		// stores its own copy of the position.
		return if (trans == VectorTransform.DEFAULT) {
			src
		} else trans.transformVector(src)
	}


	/**
	 * Rebuilds a reference to the same column, row and kind on this grid. It returns null when the
	 * point is not a BezierPointRef, when the indices fall outside this grid, or when the
	 * requested handle is null here.
	 */
	override fun getCompatiblePointRef(point: IPointRef,
	                                   trans: VectorTransform): BezierPointRef? {
		if (point !is BezierPointRef) return null
		val be: CBezierPt
		try {
			be = bezierPtRef[point.col][point.row]
		} catch (e: ArrayIndexOutOfBoundsException) {
			return null
		}

		return when (point.kind) {
			PointKind.ANCHOR -> compatiblePtRef(this, be,
			                                    be.anchor, trans, point)
			PointKind.CONTROL_E -> compatiblePtRef(this, be, be.ce,
			                                       trans, point)
			PointKind.CONTROL_W -> compatiblePtRef(this, be, be.cw,
			                                       trans, point)
			PointKind.CONTROL_S -> compatiblePtRef(this, be, be.cs,
			                                       trans, point)
			PointKind.CONTROL_N -> compatiblePtRef(this, be, be.cn,
			                                       trans, point)
			else -> null
		}

	}


	fun setTransformDiv(col: Int, row: Int) {
		transformCol = col
		transformRow = row
		// Only marks the grid dirty; the new division takes effect on the next query, when update
		// rebuilds buffGrid.
		this.setDirty()
	}


	fun transform(trans: VectorTransform) {

		// The same CBezierPt object can fill several slots, for example the shared DUMMY_BEZIER.
		// The set ensures each object is moved once rather than once per slot. It relies on
		// CBezierPt equality.
		val exists = HashSet<CBezierPt>()

		val bezierRow = this.bezierRow
		val bezierCol = this.bezierCol

		for (i in 0..bezierRow) {
			for (i2 in 0..bezierCol) {
				val pt = bezierPtRef[i2][i]
				if (exists.contains(pt)) {
					continue
				}
				exists.add(pt)

				// Passing the same vector as source and destination writes the result back into
				// the point in place.
				trans.transform(pt.anchor, pt.anchor)
				pt.cn?.let { trans.transform(it, it) }
				pt.cs?.let { trans.transform(it, it) }
				pt.cw?.let { trans.transform(it, it) }
				pt.ce?.let { trans.transform(it, it) }
			}
		}
		setDirty()
		fireUpdated()
	}


	/** 内部でシンプルグリッドを生成 */
	fun createSimpleGrid(): CSimpleGrid {

		val bezierCol = this.bezierCol
		val bezierRow = this.bezierRow

		if (bezierCol < 1 || bezierRow < 1) {
			throw RuntimeException("Illegal state")
		}

		val boxGrid = this.createBoxGrid()
		// Example: transformCol=8 and transformRow=8 sample 9 x 9 = 81 points, which is 162
		// floats.
		val cols = if (transformCol > 0) transformCol else DEFAULT_TRANSFORM_DIV_NEW
		val rows = if (transformRow > 0) transformRow else DEFAULT_TRANSFORM_DIV_NEW

		val pt = FloatArray(2)

		val pts = FloatArray(2 * (1 + cols) * (1 + rows))
		var idx = 0
		for (i in 0..rows) {
			// Samples are stored row by row as interleaved x,y pairs, with u = j/cols and v =
			// i/rows running from 0 to 1 inclusive. The pt buffer is reused for every call.
			for (j in 0..cols) {
				val u = j.toFloat() / cols.toFloat()
				val v = i.toFloat() / rows.toFloat()
				boxGrid.getPt(u, v, pt)
				pts[idx++] = pt[0]
				pts[idx++] = pt[1]
			}
		}

		return CSimpleGrid(cols, rows, pts)

	}


	/** bezier点をもとに格子を生成して返す  */
	fun createBoxGrid(): ICGrid {

		val bezierCol = this.bezierCol
		val bezierRow = this.bezierRow

		if (bezierCol < 1 || bezierRow < 1) {
			throw RuntimeException("Illegal state")
		}

		val boxGrid: Array<Array<ICGrid>> = Array(bezierCol) { Array(bezierRow) { DUMMY_GRID } }

		// Each cell gets its own division count from its flatness. ac[0] sets the horizontal count
		// and ac[1] the vertical count, each clamped to MIN_DIV..MAX_DIV. Every DUMMY_GRID
		// placeholder is overwritten.
		for (j in 0..bezierRow - 1) {
			for (k in 0..bezierCol - 1) {
				val bezierCell = BezierCell.BezierCellFactory.create(this, k, j)
				val ac = bezierCell.flatness()

				val xDiv = calcDivFromFlatness(ac[0])
				val yDiv = calcDivFromFlatness(ac[1])

				val grid = BezierGridBuilder.createGrid(bezierCell, xDiv, yDiv)
				boxGrid[k][j] = grid
			}
		}

		// A single cell needs no composite wrapper, so its grid is returned directly.
		if(bezierCol == 1 && bezierRow == 1){
		    return boxGrid[0][0]
        }

		return CompositeGrid(boxGrid)

	}


	/** 指定分割数で Bezier 格子上の点を生成して返す  */
	fun createPointsOnBezier(col: Int, row: Int): FloatArray {
		val pts = FloatArray(2 * row * col)
		// The box grid is rebuilt on every call and is not cached. Here col and row count points,
		// not cells. Example: col=3 gives u = 0, 0.5 and 1, so both must be at least 2 for the
		// last sample to land on 1.
		val grid = this.createBoxGrid()
		val pt = FloatArray(2)
		var idx = 0
		for (i in 0..row - 1) {
			for (j in 0..col - 1) {
				val u = j.toFloat() / (col - 1).toFloat()
				val v = i.toFloat() / (row - 1).toFloat()
				grid.getPt(u, v, pt)
				pts[idx++] = pt[0]
				pts[idx++] = pt[1]
			}
		}
		return pts
	}


	/**
	 * 格子をコンストラクトするための分割数を平滑さ因子から算出する
	 *
	 * @param f 平滑さを表す因子
	 * @return 格子をコンストラクトするための分割数
	 */
	private fun calcDivFromFlatness(f: Float): Int {
		// The result is 2 raised to the truncated value of ln(10f)+5. Examples: f=0.1 gives ln 1 =
		// 0, +5 = 5, so 32; f=1 gives 7.30, truncated to 7, so 128; f=0.01 gives 2.69, truncated
		// to 2, so 4, raised to MIN_DIV. f=0 gives 2^(Int.MIN_VALUE) = 0 and a negative f gives ln
		// = NaN, so 2^0 = 1; both end at MIN_DIV.
		var div = 2f.pow((ln(f * 10) + OFF_SET).toInt().toFloat()).toInt()
		if (div < MIN_DIV) {
			div = MIN_DIV
		} else if (div > MAX_DIV) {
			div = MAX_DIV
		}
		return div
	}


	fun getTransformed(at: CAffine): CBezierGrid {
		val bezierCol = this.bezierCol
		val bezierRow = this.bezierRow
		// The new grid has the same dimensions and starts dirty. Every placeholder slot is
		// replaced by the transformed version of the matching point, and the division counts are
		// carried over.
		val sGrid = CBezierGrid(bezierCol, bezierRow)
		sGrid.transformCol = transformCol
		sGrid.transformRow = transformRow
		for (y in 0..bezierRow) {
			for (x in 0..bezierCol) {
				sGrid.bezierPtRef[x][y] = bezierPtRef[x][y].getTransformed(
						at)
			}
		}

		return sGrid
	}


	fun getTransformedSelection(trans: VectorTransform): CBezierGrid {
		val bezierCol = this.bezierCol
		val bezierRow = this.bezierRow
		// Same as getTransformed, but uses a VectorTransform instead of an affine.
		val sGrid = CBezierGrid(bezierCol, bezierRow)
		sGrid.transformCol = transformCol
		sGrid.transformRow = transformRow
		for (y in 0..bezierRow) {
			for (x in 0..bezierCol) {
				sGrid.bezierPtRef[x][y] = bezierPtRef[x][y].getTransformed(
						trans)
			}
		}

		return sGrid
	}


	override fun get01(px: Float, py: Float, ret: FloatArray): FloatArray? {
		if (dirty) {
			update()
		}
		// After update, buffGrid is non-null, so the !! holds.
		return buffGrid!!.get01(px, py, ret)
	}


	/** BezierGrid 固有のメソッド。 */
	fun get01_ex(px: Float, py: Float,
	             colRowPoint01: GVector2?, ret: FloatArray): FloatArray? {
		if (dirty) {
			update()
		}
		return buffGrid!!.get01_ex(px, py, colRowPoint01, ret)
	}


	override fun getPt(s01: Float, t01: Float, ret: FloatArray): FloatArray? {
		if (dirty) {
			update()
		}
		return buffGrid!!.getPt(s01, t01, ret)
	}


	/**
	 * dirty is cleared only after both the mesh and the bounds are built. If either step throws,
	 * the grid stays dirty and the next query retries.
	 */
	fun update() {
		buffGrid = createSimpleGrid()
		// The bounds are computed from all anchors and handles in bezierPtRef, not from the
		// sampled mesh.
		buffRect = GridBounds.unionBounds(bezierPtRef as Array<Array<GridCell>>)
		dirty = false
	}


	override fun getBoundsRect(): GRectF {
		if (dirty) {
			update()
		}
		return buffRect!!
	}


	override fun setDirty() {
		dirty = true
		lastUpdated = System.currentTimeMillis()
	}


	/**
	 * The comparison is strict, so a change stamped in the same millisecond as lastMiliSec does
	 * not count as an update.
	 */
	override fun isUpdated(lastMiliSec: Long): Boolean {
		return lastUpdated > lastMiliSec
	}


	override val treeAccess: TreeAccess = object : ListTreeAccess(this@CBezierGrid) {
		override fun getChildren(
				selector: TreeSelector): List<*> {
			val ary = ArrayList<CBezierPt>()
			// Children are listed column by column. An object that fills several slots appears
			// once per slot.
			for (bezierPts in bezierPtRef) {
				ary.addAll(bezierPts.toList())
			}
			return ary
		}


		override fun getIcon(selector: TreeSelector): CIcon {
			return SettingIcons.IconProvider.defaultIcon()
		}


		override fun getText(selector: TreeSelector): String {
			return "BezierGrid"
		}
	}


	override fun dump() {
		println("------------------------------------------------")
		println("  Bezier ")
		val bezierCol = this.bezierCol
		val bezierRow = this.bezierRow
		// Prints row by row, with the column index varying fastest.
		for (y in 0..bezierRow) {
			for (x in 0..bezierCol) {
				val bp = bezierPtRef[x][y]
				println("[" + x + "][" + y + "]  anchor " + bp.anchor + "    cn = " + L.format(
						bp.cn) + " / cs = " + L.format(
						bp.cs) + "    cw = " + L.format(
						bp.cw) + " / ce = " + L.format(bp.ce))
			}
		}
	}


	override fun deepCopy(copyParam: CopyParam): CBezierGrid {
		// The !! throws if the inherited copy returns null.
		return super.deepCopy(copyParam)!! as CBezierGrid
	}


	override fun reinit(old: ICopyable, copyParam: CopyParam) {

		val copyTarget = old as CBezierGrid
		val bezierCol = this.bezierCol
		val bezierRow = this.bezierRow
		val bezierColTarget = copyTarget.bezierCol
		val bezierRowTarget = copyTarget.bezierRow

		if (bezierCol != bezierColTarget || bezierRow != bezierRowTarget) {
			// The array is reallocated only when the dimensions differ. With an empty array,
			// bezierCol is -1, so any real source triggers reallocation.
			bezierPtRef = Array(bezierColTarget + 1) { Array(bezierRowTarget + 1) { DUMMY_BEZIER } }
		}

		for (y in 0..bezierRowTarget) {
			for (x in 0..bezierColTarget) {
				// Each point is taken through reflectCopy, so slots get their own objects instead
				// of the source's.
				bezierPtRef[x][y] = copyTarget.bezierPtRef[x][y].reflectCopy() as CBezierPt
			}
		}

		transformCol = copyTarget.transformCol
		transformRow = copyTarget.transformRow
		this.setDirty()

		// Its body is empty. transform, reinit and moveToOnLocal call it after their changes.
		fireUpdated()
	}


	fun fireUpdated() {

	}


	fun canInterpolate(target: Any): Boolean {
		if (target !is CBezierGrid) return false

		val other = target
		// Only the array shape is compared: the same number of columns and the same length for
		// each column. Point values are ignored.
		if (bezierPtRef.size != other.bezierPtRef.size) return false

		val length = bezierPtRef.size
		for (i in 0..length - 1) {
			if (bezierPtRef[i].size != other.bezierPtRef[i].size) return false
		}

		return true
	}


	override fun verify() {
	}


	fun interpolate(v: CBezierGrid, t: Float): CBezierGrid {
		val grid = v
		// Both grids must have the same number of cells each way; otherwise an
		// InterpolateException is thrown before anything is allocated.
		if (bezierCol != grid.bezierCol || bezierRow != grid.bezierRow) {
			throw InterpolateException(
					Messages.translate("CUBI-1124"))
		}

		val bezierCol = this.bezierCol
		val bezierRow = this.bezierRow

		val ptRef: Array<Array<CBezierPt>> = Array(bezierCol + 1) { Array(bezierRow + 1) { DUMMY_BEZIER } }

		for (i in 0..bezierRow) {
			for (i2 in 0..bezierCol) {
				// Anchors must be non-null. A handle that is null in this grid gives null. A
				// handle that is non-null here but null in v throws in interpolate.
				ptRef[i2][i] = CBezierPt(interpolate(
						bezierPtRef[i2][i].anchor, grid.bezierPtRef[i2][i].anchor, t)!!,
				                         interpolate(bezierPtRef[i2][i].cn,
				                                     grid.bezierPtRef[i2][i].cn, t),
				                         interpolate(bezierPtRef[i2][i].cs,
				                                     grid.bezierPtRef[i2][i].cs, t),
				                         interpolate(bezierPtRef[i2][i].cw,
				                                     grid.bezierPtRef[i2][i].cw, t),
				                         interpolate(bezierPtRef[i2][i].ce,
				                                     grid.bezierPtRef[i2][i].ce, t))
			}
		}

		// The new grid adopts ptRef directly, and its array constructor requires at least one
		// cell.
		val ret = CBezierGrid(ptRef)
		ret.transformCol = transformCol
		ret.transformRow = transformRow

		return ret
	}


	/**
	 * Blending mutates this grid's points in place and marks the grid dirty.
	 */
	override fun blend(that: IBlendable, weightOfThat: Float) {
		val grid = that as CBezierGrid
		if (this.bezierCol != grid.bezierCol || this.bezierRow != grid.bezierRow) {
			throw InterpolateException(Messages.translate(
                    "CUBI-1124") + " this( " + this.bezierCol +" , " + this.bezierRow + " ) that( " + grid.bezierCol + " , " + grid.bezierRow +" )" )
		}
		for (y in 0..this.bezierRow) {
			for (x in 0..this.bezierCol) {
				val anchor = bezierPtRef[x][y]
				// Each slot is blended separately, so an object that fills two slots is blended
				// twice. Unlike transform, no fireUpdated call follows.
				anchor.blend(grid.bezierPtRef[x][y], weightOfThat)
			}
		}
		setDirty()
	}

	val bezierCol: Int
		get() {
			// The number of cells across. Example: 4 columns of points give 3.
			return if (bezierPtRef.size < 1) -1 else bezierPtRef.size - 1;
		}


	val bezierRow: Int
		get() {
			// Reads the length of the first column only, so it assumes every column has the same
			// length.
			return if (bezierPtRef.size < 1) -1 else bezierPtRef[0].size - 1;
		}


	fun getAllBezierPtRef(): List<CBezierPt> {
		val ary = ArrayList<CBezierPt>()
		// Flattened column by column, with shared objects kept once per slot.
		for (pts in bezierPtRef) {
			ary.addAll(pts.toList())
		}
		return ary
	}


	//
	// 実態のない Bezier点の参照オブジェクト
	//
	class BezierPointRef(
			val ownerGrid: CBezierGrid,
			pos: GVector2,
			val pt: CBezierPt,
			val col: Int,
			val row: Int,
			val kind: PointKind,
			private val linked: Boolean
	) : IPointRef {

		/**
		 * Holds the position in the space given by the transform at creation, as produced by
		 * getAllPointRef or compatiblePtRef. moveToOnLocal works in local coordinates instead.
		 */
		override val pos = pos.reflectCopy() as GVector2

		override val owner: CBezierGrid
			get() = ownerGrid


		/**
		 * A handle kind simply moves that handle, and the !! throws if the handle is null. An
		 * anchor move also updates handles when linked is set, and then the owner grid is marked
		 * dirty.
		 */
		override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {

			val npx = posOnLocal.x
			val npy = posOnLocal.y

			when (kind) {
			PointKind.ANCHOR // Anchor

			-> {

				// dx and dy are the move from the old anchor. The anchor itself is written last,
				// so every block below still sees the old position in basePt.anchor.
				val dx = npx - pt.anchor!!.x
				val dy = npy - pt.anchor!!.y
				if (linked) {

					val basePt = pt

					// A non-null cn implies a neighbour one row up (see the constructors), and
					// that neighbour must have cs. v1 runs from the new anchor position to the
					// neighbour's anchor; v3 is the unit direction of dir (from the old anchor
					// toward the neighbour), and v2 is v1's unit direction.
					if (pt.cn != null) {
						val tPt = ownerGrid.bezierPtRef[col][row - 1]

						val v1 = GVector2(tPt.anchor.x - npx,
										  tPt.anchor.y - npy)
						val v2 = v1.norm_new()
						val dir = GVector2(basePt.anchor, tPt.anchor)
						val v3 = dir.norm_new()

						// 連動させるために点を移動
						val ary = GVector2.solveCurve(basePt.cn!!.x,
													  basePt.cn!!.y, basePt.anchor, dir, v3)
						val ary2 = GVector2.solveCurve(tPt.cs!!.x,
													   tPt.cs!!.y, basePt.anchor, dir, v3)

						// The neighbour's facing handle is reprojected only when the neighbour has
						// no handle beyond it, which is a grid-edge point. Its first coefficient
						// is clamped to at least 0.
						if (ary2 != null && tPt.cn == null) {
							if (ary2[0] < 0f) {
								ary2[0] = 0f
							}
							tPt.cs!!.x = npx + ary2[0] * v1.x + ary2[1] * (v3.x + v2.x) * 0.5f
							tPt.cs!!.y = npy + ary2[0] * v1.y + ary2[1] * (v3.y + v2.y) * 0.5f
						}

						// The two solveCurve coefficients are reapplied from the new position: the
						// first along v1, the second along the mean of the old and new unit
						// directions. When the opposite handle exists, as on an interior point,
						// the handle is only shifted by dx, dy.
						if (ary != null && pt.cs == null) {
							if (ary[0] > 1f) {
								ary[0] = 1f
							}
							basePt.cn!!.x = npx + ary[0] * v1.x + ary[1] * (v3.x + v2.x) * 0.5f
							basePt.cn!!.y = npy + ary[0] * v1.y + ary[1] * (v3.y + v2.y) * 0.5f
						} else {
							basePt.cn!!.x += dx
							basePt.cn!!.y += dy
						}


					}
					// Mirrors the cn case toward the point one row down. Its own handle is
					// reprojected only when cn is null.
					if (pt.cs != null) {
						val tPt = ownerGrid.bezierPtRef[col][row + 1]

						val v1 = GVector2(tPt.anchor.x - npx,
										  tPt.anchor.y - npy)
						val v2 = v1.norm_new()
						val dir = GVector2(basePt.anchor, tPt.anchor)
						val v3 = dir.norm_new()

						val ary = GVector2.solveCurve(basePt.cs!!.x,
													  basePt.cs!!.y, basePt.anchor, dir, v3)
						val ary2 = GVector2.solveCurve(tPt.cn!!.x,
													   tPt.cn!!.y, basePt.anchor, dir, v3)

						if (ary2 != null && tPt.cs == null) {
							if (ary2[0] < 0f) {
								ary2[0] = 0f
							}
							tPt.cn!!.x = npx + ary2[0] * v1.x + ary2[1] * (v3.x + v2.x) * 0.5f
							tPt.cn!!.y = npy + ary2[0] * v1.y + ary2[1] * (v3.y + v2.y) * 0.5f
						}

						if (ary != null && pt.cn == null) {
							if (ary[0] > 1f) {
								ary[0] = 1f
							}
							basePt.cs!!.x = npx + ary[0] * v1.x + ary[1] * (v3.x + v2.x) * 0.5f
							basePt.cs!!.y = npy + ary[0] * v1.y + ary[1] * (v3.y + v2.y) * 0.5f
						} else {
							basePt.cs!!.x += dx
							basePt.cs!!.y += dy
						}


					}
					// Mirrors the same steps toward the point one column to the left, using the
					// neighbour's ce.
					if (pt.cw != null) {
						val tPt = ownerGrid.bezierPtRef[col - 1][row]

						val v1 = GVector2(tPt.anchor.x - npx,
										  tPt.anchor.y - npy)
						val v2 = v1.norm_new()
						val dir = GVector2(basePt.anchor, tPt.anchor)
						val v3 = dir.norm_new()

						// 連動させるために点を移動
						val ary = GVector2.solveCurve(basePt.cw!!.x,
													  basePt.cw!!.y, basePt.anchor, dir, v3)
						val ary2 = GVector2.solveCurve(tPt.ce!!.x,
													   tPt.ce!!.y, basePt.anchor, dir, v3)

						if (ary2 != null && tPt.cw == null) {
							if (ary2[0] < 0f) {
								ary2[0] = 0f
							}
							tPt.ce!!.x = npx + ary2[0] * v1.x + ary2[1] * (v3.x + v2.x) * 0.5f
							tPt.ce!!.y = npy + ary2[0] * v1.y + ary2[1] * (v3.y + v2.y) * 0.5f
						}

						if (ary != null && pt.ce == null) {
							if (ary[0] > 1f) {
								ary[0] = 1f
							}
							basePt.cw!!.x = npx + ary[0] * v1.x + ary[1] * (v3.x + v2.x) * 0.5f
							basePt.cw!!.y = npy + ary[0] * v1.y + ary[1] * (v3.y + v2.y) * 0.5f
						} else {
							basePt.cw!!.x += dx
							basePt.cw!!.y += dy
						}


					}
					// Mirrors the same steps toward the point one column to the right, using the
					// neighbour's cw.
					if (pt.ce != null) {
						val tPt = ownerGrid.bezierPtRef[col + 1][row]

						val v1 = GVector2(tPt.anchor.x - npx,
										  tPt.anchor.y - npy)
						val v2 = v1.norm_new()
						val dir = GVector2(basePt.anchor, tPt.anchor)
						val v3 = dir.norm_new()

						val ary = GVector2.solveCurve(basePt.ce!!.x,
													  basePt.ce!!.y, basePt.anchor, dir, v3)
						val ary2 = GVector2.solveCurve(tPt.cw!!.x,
													   tPt.cw!!.y, basePt.anchor, dir, v3)

						if (ary2 != null && tPt.ce == null) {
							if (ary2[0] < 0f) {
								ary2[0] = 0f
							}
							tPt.cw!!.x = npx + ary2[0] * v1.x + ary2[1] * (v3.x + v2.x) * 0.5f
							tPt.cw!!.y = npy + ary2[0] * v1.y + ary2[1] * (v3.y + v2.y) * 0.5f
						}

						if (ary != null && pt.cw == null) {
							if (ary[0] > 1f) {
								ary[0] = 1f
							}
							basePt.ce!!.x = npx + ary[0] * v1.x + ary[1] * (v3.x + v2.x) * 0.5f
							basePt.ce!!.y = npy + ary[0] * v1.y + ary[1] * (v3.y + v2.y) * 0.5f
						} else {
							basePt.ce!!.x += dx
							basePt.ce!!.y += dy
						}


					}


				}

				// The anchor is moved only after all handle updates, which need the old position.
				pt.anchor.x = npx
				pt.anchor.y = npy
			}
			PointKind.CONTROL_N -> {    // 上
				pt.cn!!.x = npx
				pt.cn!!.y = npy
			}
			PointKind.CONTROL_S // 下
			-> {
				pt.cs!!.x = npx
				pt.cs!!.y = npy
			}
			PointKind.CONTROL_W // 左
			-> {
				pt.cw!!.x = npx
				pt.cw!!.y = npy
			}
			PointKind.CONTROL_E -> {    // 右
				pt.ce!!.x = npx
				pt.ce!!.y = npy
			}
			else -> throw RuntimeException("Illegal state")
			}

			// Marks the owner grid dirty so the next query rebuilds the mesh from the moved
			// points.
			ownerGrid.setDirty()
			ownerGrid.fireUpdated()

		}

	}

	/**
	 * ANCHOR refers to the point itself; CONTROL_N, CONTROL_S, CONTROL_W and CONTROL_E refer to
	 * the handles cn, cs, cw and ce.
	 */
	enum class PointKind private constructor(private val code: Int) {
		ANCHOR(-100), CONTROL_N(-101), CONTROL_W(-102), CONTROL_E(-103), CONTROL_S(
				-104)
	}

	companion object {


		//
		// 格子点の変形中に使う分割数
		//
		private var DEFAULT_TRANSFORM_DIV_NEW = 5
		/**
		 * The initial transformCol and transformRow for every new instance.
		 * DEFAULT_TRANSFORM_DIV_NEW is used only when those are 0 or less.
		 */
		private var DEFAULT_TRANSFORM_DIV_LOADED = 8

		private var MIN_TRANSFORM_DIV = 2

		/** 平滑さの係数から分割数を算出する際のパラメータ  */
		private val OFF_SET = 5

		/** false の場合は デバッグ/軽量 / true : 高品質  */
		private val HI_Q = true        // false の場合は デバッグ/軽量 / true : 高品質

		/* 最低分割数  */
		private val MIN_DIV = if (HI_Q) 8 else 4

		/* 最大分割数  */
		private val MAX_DIV = if (HI_Q) 128 else 64

		private var createBoxGridCount = 0

		/**
		 * Unlike toDst, this always calls transformVector, even for the default transform. A null
		 * handle gives null.
		 */
		private fun compatiblePtRef(grid: CBezierGrid, be: CBezierPt,
		                            vect: GVector2?, trans: VectorTransform,
                                    point: BezierPointRef): BezierPointRef? {
			return if (vect != null) {
				BezierPointRef(
						grid,
						trans.transformVector(vect),
						be, point.col, point.row, point.kind, true)
			} else null
		}


		/** ダミー  */
		private val DUMMY_POINT = GVector2()
		private val DUMMY_BEZIER_GRID = CBezierGrid()
		/**
		 * A placeholder cell used only while createBoxGrid fills its array.
		 */
		private val DUMMY_GRID = CBox()
		/**
		 * A single instance shared by every array allocated in this class. Any slot not replaced
		 * refers to this same object in all grids.
		 */
		private val DUMMY_BEZIER = CBezierPt()


	}
}
