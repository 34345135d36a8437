/*
 * Keeps an editable 2D mesh as lists of points and edges, together with two counters that the
 * editing methods bump: positionVersion for points and edgeVersion for edges. getGlIndices finds
 * the closed triangles through EditableMeshUtil and caches them until either counter changes.
 * Point moves made through MeshPointRef2 also bump positionVersion. reinit replaces the points
 * with new MPoint2 objects but reuses the edge objects, which hold only vals.
 */
package com.telvifen.graphics3d.editableMesh

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.doc.CoordType
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.Guid
import com.telvifen.util.cancel.CancelToken

/**
 * 編集できる2Dメッシュ。頂点 [points] と辺 [edges] を持ち、辺で囲まれた三角形を描画用の
 * インデックス（[getGlIndices]）にする。
 *
 * 頂点の位置は与えられた座標系のまま持つ（描画用の位置 [glPositions] もそのまま返す）。
 *
 * @param meshGuid このメッシュを持つアートメッシュの識別子
 */
class GEditableMesh2(meshGuid: Guid? = null) : ICopyable {

    @get:JvmName("meshGuid_")
    var meshGuid: Guid? = meshGuid
        private set

    fun getMeshGuid(): Guid? = meshGuid

    /** 次に追加する頂点の番号 */
    private var nextPointUid: Int = 0

    fun getNextPointUid(): Int = nextPointUid

    fun setNextPointUid(uid: Int) {
        nextPointUid = uid
    }

    /**
     * A point's index in this list is the number that edges and MeshPointRef2 use; pointUid is a
     * separate value.
     */
    @get:JvmName("points_")
    val points: MutableList<MPoint2> = ArrayList()

    fun getPoints(): List<MPoint2> = points

    /**
     * Edges compare by their index pair only, so contains and remove find an edge whatever its
     * type.
     */
    @get:JvmName("edges_")
    val edges: MutableList<MEdge> = ArrayList()

    fun getEdges(): List<MEdge> = edges

    val pointCount: Int
        get() = points.size

    /** 頂点の位置が変わった回数（描画用のデータを作り直す目安） */
    var positionVersion: Int = 0
        private set

    /** 辺が変わった回数 */
    var edgeVersion: Int = 0
        private set

    /**
     * Valid only while cachedIndicesVersion equals the key built in getGlIndices.
     */
    private var cachedIndices: IntArray? = null
    private var cachedIndicesVersion = -1

    /** 編集の操作 */
    val handler: GEditableMeshHandler by lazy { GEditableMeshHandler(this) }

    @get:JvmName("selection_")
    val selection: GEditableMeshSelection
        get() = handler.selection

    fun getSelection(): GEditableMeshSelection = selection

    /** 全ての頂点への参照（番号順） */
    @get:JvmName("allPointRef_")
    val allPointRef: List<MeshPointRef2>
        get() = points.indices.map { MeshPointRef2(this, it) }

    fun getAllPointRef(): List<MeshPointRef2> = allPointRef

    /** 全ての頂点を囲む矩形 */
    val bounds: GRectF
        get() {
            // With no points, the result is an empty rectangle at the origin.
            if (points.isEmpty()) return GRectF(0f, 0f, 0f, 0f)
            val minX = points.minOf { it.x }
            val minY = points.minOf { it.y }
            // Width and height are the maximum minus the minimum on each axis.
            return GRectF(minX, minY, points.maxOf { it.x } - minX, points.maxOf { it.y } - minY)
        }

    //------------------------------------------------------------
    // edit
    //------------------------------------------------------------

    /**
     * 頂点を加え、その番号を返す。pointUid を省くと新しい番号を振る。
     */
    fun addPoint(x: Float, y: Float, type: MPoint2.PointType, pointUid: Int = nextPointUid): Int {
        // The returned number is the list index, which differs from pointUid once removeAllPoints
        // has run or uids have been passed explicitly.
        points.add(MPoint2(x, y, type, pointUid))
        // An explicit uid at or above the counter moves the counter past it, so uid 10 makes the
        // next default uid 11; a lower uid leaves the counter unchanged.
        if (pointUid >= nextPointUid) {
            nextPointUid = pointUid + 1
        }
        setPositionUpdated()
        return points.size - 1
    }

    fun addPoint(position: GVector2, type: MPoint2.PointType): Int = addPoint(position.x, position.y, type)

    /** 辺を加える（同じ頂点の組の辺があれば種類を置き換える）。自分自身への辺は加えない */
    fun addEdge(index1: Int, index2: Int, type: MEdge.EdgeType) {
        if (index1 == index2) return
        val edge = MEdge(index1, index2, type)
        // Removing first matters because equality ignores type: an existing edge of the same pair
        // is replaced with the new type and moves to the end of the list.
        edges.remove(edge)
        edges.add(edge)
        setEdgeUpdated()
    }

    /** 同じ頂点の組の辺がなければ加える */
    fun addEdgeIfNotExists(index1: Int, index2: Int, type: MEdge.EdgeType) {
        // Unlike addEdge, an existing edge keeps its type and the version is not bumped.
        if (index1 == index2 || edges.contains(MEdge(index1, index2))) return
        edges.add(MEdge(index1, index2, type))
        setEdgeUpdated()
    }

    fun removeAllPoints() {
        points.clear()
        setPositionUpdated()
    }

    fun removeAllEdges() {
        edges.clear()
        setEdgeUpdated()
    }

    fun setPositionUpdated() {
        positionVersion++
    }

    fun setEdgeUpdated() {
        edgeVersion++
    }

    /**
     * 頂点の位置 positions（x, y の組）と三角形のインデックス indices からメッシュを作る。
     * 位置は coordType の座標系の値としてそのまま持つ。
     */
    fun initByIndices(positions: FloatArray, indices: IntArray, coordType: CoordType) {
        // indices は positions の中の番号なので、既にある頂点の数だけずらす
        val base = points.size
        // positions.size / 2 points are added, so a trailing odd value is ignored, and each
        // addPoint bumps positionVersion.
        for (i in 0 until positions.size / 2) {
            addPoint(positions[i * 2], positions[i * 2 + 1], MPoint2.PointType.NORMAL)
        }
        for (t in 0 until indices.size / 3) {
            // With 4 existing points, triangle (0,1,2) becomes edges 4-5, 5-6 and 6-4; a side
            // shared by two triangles is added only once.
            val a = base + indices[t * 3]
            val b = base + indices[t * 3 + 1]
            val c = base + indices[t * 3 + 2]
            addEdgeIfNotExists(a, b, MEdge.EdgeType.NORMAL)
            addEdgeIfNotExists(b, c, MEdge.EdgeType.NORMAL)
            addEdgeIfNotExists(c, a, MEdge.EdgeType.NORMAL)
        }
    }

    /**
     * ドロネー分割で頂点を結ぶ辺を足す（足した辺は AUTO_TRIANGULATION）。今の辺は残し、それと交わる辺は足さない。
     * 辺のない頂点は、入っている三角形を分ける。
     *
     * @param removeOldAutoEdges 先に自動で足した辺を消す
     * @param insideOutlineOnly 今の外周の内側の三角形だけを使う（外周がなければ全て）
     */
    fun autoConnect(removeOldAutoEdges: Boolean, insideOutlineOnly: Boolean) {
        // The outline is taken before any edge is removed or added, so it reflects the mesh as it
        // was on entry.
        val outline = if (insideOutlineOnly) EditableMeshUtil.collectOutline(this) else emptyList()
        if (removeOldAutoEdges) {
            // Only AUTO_TRIANGULATION edges go here; NORMAL edges survive this step.
            edges.removeAll { it.type == MEdge.EdgeType.AUTO_TRIANGULATION }
        }
        // a point on no edge splits the triangle it falls in (joined to its corners; a side it lies on goes)
        val triangles by lazy { EditableMeshUtil.collectTriangles(this).toList().chunked(3).toMutableList() }
        // Computed after the optional removal, so points whose only edges were automatic count as
        // unjoined; the lazy triangle list is built only if some point is unjoined.
        val joined = edges.flatMapTo(HashSet()) { listOf(it.index1, it.index2) }
        for (i in points.indices) {
            if (i in joined) continue
            val p = points[i]
            // A triangle holds p when p is left of or on each counter-clockwise side; triangles
            // with a corner equal to p are excluded.
            val around = triangles.filter { t -> (0..2).all { k -> points[t[k]] != p && EditableMeshUtil.signedArea2(points[t[k]], points[t[(k + 1) % 3]], p) >= 0f } }
            for (t in around) {
                triangles.remove(t)
                for (k in 0..2) {
                    addEdgeIfNotExists(i, t[k], MEdge.EdgeType.AUTO_TRIANGULATION)
                    // A side with p exactly on it is removed rather than forming a zero-area
                    // triangle; every other side forms a new triangle with p, which later unjoined
                    // points can split in turn.
                    if (EditableMeshUtil.signedArea2(points[t[k]], points[t[(k + 1) % 3]], p) == 0f) edges.remove(MEdge(t[k], t[(k + 1) % 3]))
                    else triangles.add(listOf(t[k], t[(k + 1) % 3], i))
                }
            }
        }
        // the Delaunay edges that cross no edge of the mesh (one crossing would make triangles overlap)
        for (tri in EditableMeshUtil.delaunay(points)) {
            // With an outline, a Delaunay triangle is used only if its centroid lies inside some
            // outline loop; a triangle with corners (0,0), (3,0), (0,3) is tested at (1,1).
            if (outline.isNotEmpty()) {
                val cx = (points[tri[0]].x + points[tri[1]].x + points[tri[2]].x) / 3f
                val cy = (points[tri[0]].y + points[tri[1]].y + points[tri[2]].y) / 3f
                if (outline.none { EditableMeshUtil.isInside(points, it, cx, cy) }) continue
            }
            for (k in 0..2) {
                val a = tri[k]
                val b = tri[(k + 1) % 3]
                // A Delaunay side is skipped if it already exists or properly crosses any current
                // edge, including edges added earlier in this loop; touching at an endpoint does
                // not count as crossing.
                if (MEdge(a, b) !in edges && edges.none { EditableMeshUtil.crosses(points[a], points[b], points[it.index1], points[it.index2]) }) {
                    addEdgeIfNotExists(a, b, MEdge.EdgeType.AUTO_TRIANGULATION)
                }
            }
        }
        // The add calls have already bumped the version for each edge they added; this final bump
        // also covers the removals made in this method.
        setEdgeUpdated()
    }

    //------------------------------------------------------------
    // GL data
    //------------------------------------------------------------

    /** 頂点の位置（x, y の組） */
    @get:JvmName("glPositions_")
    val glPositions: FloatArray
        get() = FloatArray(points.size * 2).also { a ->
            points.forEachIndexed { i, p ->
                a[i * 2] = p.x
                a[i * 2 + 1] = p.y
            }
        }

    fun getGlPositions(): FloatArray = glPositions

    /**
     * 辺で囲まれた三角形（内側に他の頂点がないもの）のインデックス。表向き（反時計回り）にそろえる。
     */
    fun getGlIndices(cancelToken: CancelToken? = null): IntArray {
        // Combines both counters into one key; for example, edgeVersion 2 and positionVersion 5
        // give 67.
        val version = edgeVersion * 31 + positionVersion
        // The cached array itself is returned, so all callers share one instance.
        cachedIndices?.let { if (cachedIndicesVersion == version) return it }
        // If the token cancels, collectTriangles throws before the cache is written.
        val result = EditableMeshUtil.collectTriangles(this, cancelToken)
        cachedIndices = result
        cachedIndicesVersion = version
        return result
    }

    //------------------------------------------------------------
    // copy
    //------------------------------------------------------------

    /** 頂点番号・辺・識別子まで同じ複製 */
    fun copyExact(): GEditableMesh2 = GEditableMesh2(meshGuid).also { it.reinit(this, CopyParam.backupParam) }

    /** [src] の頂点・辺・識別子でこのメッシュを上書きする */
    fun reflectCopy(src: GEditableMesh2) = reinit(src, CopyParam.backupParam)

    /**
     * Works like copyExact but passes the caller's param, which reinit does not read.
     */
    override fun deepCopy(param: CopyParam): ICopyable = GEditableMesh2(meshGuid).also { it.reinit(this, param) }

    override fun reinit(source: ICopyable, param: CopyParam) {
        // A source of another type leaves this mesh unchanged.
        val src = source as? GEditableMesh2 ?: return
        meshGuid = src.meshGuid
        nextPointUid = src.nextPointUid
        points.clear()
        // copyPoint gives each mesh its own point objects, so moving a point in one mesh does not
        // move it in the other.
        src.points.mapTo(points) { it.copyPoint() }
        edges.clear()
        edges.addAll(src.edges)
        // Bumping both counters changes the key, so the cached indices are recomputed on the next
        // getGlIndices.
        setPositionUpdated()
        setEdgeUpdated()
    }

    override fun toString(): String = "GEditableMesh2(points=${points.size}, edges=${edges.size})"
}
