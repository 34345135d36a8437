/*
 * Keeps one shared symmetry state (on/off flag, axis orientation and axis position) and uses it to
 * find and edit the mirror partners of mesh points and edges. A point's position is converted into
 * a checkable entry's axis space, reflected across the axis, converted back, and then matched to
 * the closest mesh point by a linear search within a multiple of the pick radius. The move, delete
 * and edge-add helpers build on that lookup, and the delete and edge-add helpers record their
 * changes into the caller's group undo. isSymmetryActive gates all of this on the edit mode, the
 * flag and the current sub-tool of ToolMode_MeshEdit_Manual.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.meshEditor

import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.view.context.action.action_meshEditor.MeshEditorHelper
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.doc.IEditMode
import com.telvifen.doc.selection.IPointRef
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.editableMesh.MEdge
import com.telvifen.graphics3d.editableMesh.MeshPointRef2
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.undo.GroupUndo
import com.telvifen.util.MathUtil
import com.telvifen.util.getOrAdd

/**
 * メッシュ対称編集ツール
 *
 * ローカル座標空間で対称軸を管理し、操作時に対称位置の追従処理を行う。
 */
object MeshSymmetry {
    /**
     * Returns the object itself, so code that goes through instance and code that uses
     * MeshSymmetry directly read and write the same state.
     */
    val instance get() = this

    // ---------------------------------------------------------------
    // 対称軸の設定

    /** 対称軸の向き */
    enum class SymmetryAxis { HORIZONTAL, VERTICAL }

    /**
     * 対称編集モードの ON/OFF 切り替え
     */
    var symmetryEnabled = false

    /** 対称軸の向きの初期値 */
    private val defaultAxis = SymmetryAxis.HORIZONTAL

    /**
     * 対称軸の向き（横左右 or 縦上下）
     */
    var axis = defaultAxis

    // 未設定の場合は null
    private var axisPositionValue: Float? = null

    /**
     * 対称軸の位置（ローカル座標系）
     * 未設定の場合は 0。
     * 縦軸（VERTICAL）の場合は Y 座標、横軸（HORIZONTAL）の場合は X 座標を指す。
     */
    var axisPosition: Float
        get() = axisPositionValue ?: 0f
        set(value) {
            // Any assignment, including 0f, makes hasAxisPosition true, and nothing in this object
            // sets the backing value back to null.
            axisPositionValue = value
        }

    /**
     * 対称軸が設定されているか
     */
    fun hasAxisPosition(): Boolean = axisPositionValue != null

    // ---------------------------------------------------------------
    // 座標計算

    /**
     * 対称位置を計算する（ローカル座標空間）
     *
     * HORIZONTAL: 左右対称 — X を軸で反転、Y はそのまま
     * VERTICAL:   上下対称 — Y を軸で反転、X はそのまま
     */
    fun mirrorPoint(p: GVector2): GVector2 {
        val position = axisPosition
        return when (axis) {
            // Reflection is 2·axis − coordinate. For example, with the axis at 10, x = 3 becomes
            // 17, and both are 7 units from the axis. A point lying on the axis maps to itself.
            SymmetryAxis.HORIZONTAL -> GVector2(2f * position - p.x, p.y)
            SymmetryAxis.VERTICAL -> GVector2(p.x, 2f * position - p.y)
        }
    }

    /**
     * 対称軸に近いかを判定する
     *
     * @param p ローカル座標
     * @param threshold しきい値（ローカル座標単位）
     */
    fun isNearAxis(p: GVector2, threshold: Float): Boolean {
        val position = axisPosition
        return when (axis) {
            // The comparison is strict, so a point exactly threshold away does not count as near,
            // and a threshold of 0 always gives false.
            SymmetryAxis.HORIZONTAL -> MathUtil.abs(p.x - position) < threshold
            SymmetryAxis.VERTICAL -> MathUtil.abs(p.y - position) < threshold
        }
    }

    /**
     * 点を対称軸上に射影する
     */
    fun projectToAxis(p: GVector2): GVector2 {
        val position = axisPosition
        return when (axis) {
            // Keeps the coordinate that runs along the axis and replaces the other one, so (3, 5)
            // with a HORIZONTAL axis at 10 becomes (10, 5).
            SymmetryAxis.HORIZONTAL -> GVector2(position, p.y)
            SymmetryAxis.VERTICAL -> GVector2(p.x, position)
        }
    }

    // ---------------------------------------------------------------
    // ミラー処理ユーティリティ

    /**
     * 現在のモードが対称編集を適用すべきか判定する。
     *
     * 以下の条件をすべて満たす場合に true:
     * - [mode] が [CModelingEditMode_MeshEditor]（メッシュ編集モード）
     * - [symmetryEnabled] が true（対称編集 ON）
     * - 現在のサブツールが対称編集に対応している（[isSymmetricSubTool]）
     */
    fun isSymmetryActive(mode: IEditMode?): Boolean {
        // The mode is checked first, so any mode other than the mesh editor gives false whatever
        // the flag is. The sub-tool is only consulted when both earlier checks pass.
        if (mode !is CModelingEditMode_MeshEditor) return false
        if (!symmetryEnabled) return false
        return isSymmetricSubTool(ToolMode_MeshEdit_Manual.currentMeshEditSubTool)
    }

    /** 対称編集中か ([isSymmetryActive]) */
    fun isMirrorEditing(mode: IEditMode?): Boolean = isSymmetryActive(mode)

    /** 対称化を使えるモード (メッシュ編集モード) か */
    fun isAvailable(mode: IEditMode?): Boolean = mode is CModelingEditMode_MeshEditor

    /**
     * 現在のサブツールが対称編集に対応しているか
     *
     * 対応ツール: POINT_ADD, POINT_REMOVE, STROKE_MESH, ARROW, ERASER, LASSO
     */
    fun isSymmetricSubTool(subTool: ToolMode_MeshEdit_Manual.MeshEditSubTool): Boolean {
        // SUBDIVIDE_MESH, RECT, EDGE_CONNECT, EDGE_DELETE and the three edge-loop sub-tools are
        // not listed, so symmetry stays inactive for them even with the flag on.
        return subTool == ToolMode_MeshEdit_Manual.MeshEditSubTool.POINT_ADD
            || subTool == ToolMode_MeshEdit_Manual.MeshEditSubTool.POINT_REMOVE
            || subTool == ToolMode_MeshEdit_Manual.MeshEditSubTool.STROKE_MESH
            || subTool == ToolMode_MeshEdit_Manual.MeshEditSubTool.ARROW
            || subTool == ToolMode_MeshEdit_Manual.MeshEditSubTool.ERASER
            || subTool == ToolMode_MeshEdit_Manual.MeshEditSubTool.LASSO
    }

    /**
     * 線形探索で最近傍点を見つける
     *
     * [ref] のミラー位置に最も近い点を返す（許容距離の [maxDistFactor] 倍以内）
     *
     * @param ref 対象の点参照
     * @param g 検索対象のメッシュ
     * @param handler 許容距離の基準値の取得に使用
     * @param maxDistFactor 許容距離の倍率
     */
    private fun findNearestPointWithin(
        ref: IPointRef,
        g: GEditableMesh2,
        handler: SelectionGroupAction,
        c: SelectionGroupAction.CheckableEntry,
        maxDistFactor: Float
    ): MeshPointRef2? {
        // If ref cannot be resolved in g, there is no mirror candidate and the search ends with
        // null.
        val meshMPoint = MeshEditorHelper.findPointRef(ref, g) ?: return null
        // Mirroring goes through c's axis space and back, so the target is expressed in the same
        // space as the mesh points' pos.
        val mirroredLocal = mirrorInLocal(meshMPoint.pos, c)

        val targetM = mirroredLocal

        // 線形探索: 全点から距離が最小の点を見つける
        val searchTarget = g.allPointRef
        // Scans every point, so the cost is proportional to the point count. An empty mesh gives
        // null. The source point is itself a candidate, so a point on the axis finds itself as its
        // own partner.
        val closest = searchTarget.minByOrNull { it.pos.distance(targetM) } ?: return null
        // Example: with a pickRadius of 5 and a factor of 20 the limit is 100. The test is strict,
        // so a point exactly at the limit is rejected.
        val distLimit = maxDistFactor * handler.pickRadius()
        return if (closest.pos.distance(targetM) < distLimit) closest else null
    }

    /**
     * ミラー位置にある最近傍の点を検索する。
     * 許容範囲: 1.0 * pickRadius
     */
    fun findNearestPoint(
        ref: IPointRef,
        g: GEditableMesh2,
        handler: SelectionGroupAction,
        c: SelectionGroupAction.CheckableEntry
    ): MeshPointRef2? {
        return findNearestPointWithin(ref, g, handler, c, 1f)
    }

    /**
     * ミラー位置の点を検索する。
     * 許容範囲: 20.0 * pickRadius
     */
    private fun findNearestPointDefault(
        ref: IPointRef,
        g: GEditableMesh2,
        handler: SelectionGroupAction,
        c: SelectionGroupAction.CheckableEntry
    ): MeshPointRef2? {
        // This 20x tolerance is used only by moveMirroredPoint. Lookups for deleting and edge
        // mirroring use the 1x variant.
        return findNearestPointWithin(ref, g, handler, c, 20f)
    }

    /**
     * ローカル座標空間で点をミラーする共通メソッド
     */
    private fun mirrorInLocal(p: GVector2, c: SelectionGroupAction.CheckableEntry): GVector2 {
        val local = c.toAxisSpace(p)
        val mirroredLocal = mirrorPoint(local)
        return c.fromAxisSpace(mirroredLocal)
    }

    /**
     * ミラー位置にあるエッジを検索する
     */
    fun mirrorEdge(
        edge: MEdge,
        hData: GEditableMesh2,
        handler: SelectionGroupAction,
        c: SelectionGroupAction.CheckableEntry
    ): MEdge? {
        // Endpoints are looked up by index. If either index has no point, or either endpoint has
        // no partner within one pickRadius, no edge is produced.
        val p1 = hData.allPointRef.firstOrNull { it.index == edge.index1 }
        val p2 = hData.allPointRef.firstOrNull { it.index == edge.index2 }
        val mp1 = p1?.let { findNearestPoint(it, hData, handler, c) }
        val mp2 = p2?.let { findNearestPoint(it, hData, handler, c) }
        if (mp1 == null || mp2 == null) return null
        // The result is ordered so that index1 < index2. An edge whose endpoints are each other's
        // mirrors therefore maps back to the same index pair.
        if (mp1.index < mp2.index) return MEdge(mp1.index, mp2.index, edge.type)
        // When both endpoints match the same partner point, the edge would collapse to a single
        // point, so null is returned.
        if (mp1.index == mp2.index) return null
        return MEdge(mp2.index, mp1.index, edge.type)
    }

    private fun findMirroredEdge(
        edge: MEdge,
        hData: GEditableMesh2,
        handler: SelectionGroupAction,
        c: SelectionGroupAction.CheckableEntry
    ): MEdge? {
        val mp1 = mirrorEdge(edge, hData, handler, c)
        // Only mirrored edges that do not yet exist in the mesh are returned. Callers get new
        // edges back, never existing ones.
        if (mp1 != null && !hData.edges.contains(mp1)) return mp1
        return null
    }

    /**
     * ミラー位置の点を移動する
     */
    fun moveMirroredPoint(
        ref: MeshPointRef2,
        hData: GEditableMesh2,
        handler: SelectionGroupAction,
        c: SelectionGroupAction.CheckableEntry,
        moveOnLocal: GVector2,
        z: Float,
        ignoreIndices: List<Int>
    ) {
        // When no partner is found within 20 pickRadius, or the partner's index is in
        // ignoreIndices, the point is left untouched.
        val mp = findNearestPointDefault(ref, hData, handler, c) ?: return
        if (ignoreIndices.contains(mp.index)) return
        // moveOnLocal is passed to moveToOnLocal as a position, so it is mirrored the same way as
        // the search target. z is passed on unchanged.
        val mirroredPos = mirrorInLocal(moveOnLocal, c)
        mp.moveToOnLocal(mirroredPos, z)
    }

    /**
     * ミラー位置の点を一括削除する（POINT_REMOVE 用）
     */
    fun deleteMirroredPoints(
        refs: List<MeshPointRef2>,
        handler: SelectionGroupAction,
        undo: GroupUndo
    ) {
        // Partners from every checkable entry are gathered into this one list before anything is
        // deleted.
        val mirrorMesh = mutableListOf<MeshPointRef2>()
        for (c in handler.checkableEntries()) {
            // Each ref is searched in each entry's own mesh with a tolerance of one pickRadius.
            // Refs with no partner are dropped.
            refs.map { findNearestPoint(it, c.mesh(), handler, c) }
                .filterNotNull()
                .forEach { getOrAdd(mirrorMesh, it) }
        }
        // A single delete call receives the whole list wrapped in an outer list, and it is made
        // even when no partners were found.
        handler.pointDeleteAction()
            .delete_exe(listOf(mirrorMesh), undo)
    }

    /**
     * ミラー位置にエッジを追加する
     */
    fun addMirroredEdges(
        edges: List<MEdge>,
        handler: SelectionGroupAction,
        mod: GroupUndo
    ) {
        // Each entry's mesh gets its own set of mirrored edges and its own undo entry.
        for (c in handler.checkableEntries()) {
            // Only edges whose mirror does not yet exist survive the filter, so this builds undo
            // entries for those edges.
            val newEdges = edges.map { findMirroredEdge(it, c.mesh(), handler, c) }
                .filterNotNull()

            val edgeAddUndo = c.mesh().handler.createAddEdgesUndo(newEdges)
            // The undo is appended to mod even when newEdges is empty.
            mod += edgeAddUndo
        }

    }
}
