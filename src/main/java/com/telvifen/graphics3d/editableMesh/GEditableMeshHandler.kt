/*
 * Edits a GEditableMesh2 and returns GroupUndo records for each edit. Most operations follow one
 * pattern: register a SimpleUndo on the mesh, with a listener that flags positions or edges as
 * updated, and build a working GEditableMesh2 with the same guid and next point uid. They then
 * rebuild or change the points and edges there and reflectCopy the copy back into the mesh. The
 * triangles field is a cache filled by updateTriangles from collectTriangles, and subdivideMesh
 * reads it, so updateTriangles must run first. mergePoints chains into deletePoints and adds that
 * undo to its own group.
 */
package com.telvifen.graphics3d.editableMesh

import app.text.Messages
import com.telvifen.core.ICopyable
import com.telvifen.graphics3d.editableMesh.triangulation.GeometryUtil
import com.telvifen.graphics3d.editableMesh.triangulation.TriPoint
import com.telvifen.graphics3d.editableMesh.triangulation.Triangle
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * GEditorMesh操作を担うクラス
 *
 */
class GEditableMeshHandler  //    ～～～ 編集関連 ～～～
    (  //    ～～～ 編集対象となるメッシュ ～～～
    val mesh: GEditableMesh2
) {
    // Created in init with this handler, so selection.handler resolves to this instance.
    val selection: GEditableMeshSelection
    // Cache of closed triangles. It is empty until updateTriangles runs, and subdivideMesh removes
    // the triangle it splits.
    private var triangles: MutableList<Triangle>

    //    ～～～ 選択関連 ～～～
    init {
        triangles = ArrayList<Triangle>()
        this.selection = GEditableMeshSelection(this)
    }

    /**
     * 選択された点をメッシュ上で削除します。
     *
     * @param selected 削除しようとするポイントのList
     * @return アンドゥ情報
     */
    fun deletePoints(selected: List<MeshPointRef2>, isSubDivide: Boolean): GroupUndo {
        val groupUndo = GroupUndo("Delete Points")

        val original = mesh

        // Starts empty so that only surviving points and edges are added, and uid numbering
        // continues from the mesh's counter.
        val copy = GEditableMesh2(original.getMeshGuid())
        copy.setNextPointUid(original.getNextPointUid())

        val undo = SimpleUndo(
            Messages.translate("CUBI-0135"),
            original
        )
        // Runs on both undo and redo, so the mesh is marked as having changed positions and edges
        // after either.
        undo.addUndoRedoListener {
            original.setPositionUpdated()
            original.setEdgeUpdated()
        }
        groupUndo += undo

        val points = original.getPoints()
        val pointRefs = original.getAllPointRef()

        // Maps an old point index to its index in the copy; removed points get no entry.
        val indexMap: HashMap<Int, Int> = HashMap<Int, Int>()

        // 点のコピーと新しいインデックスのマップ
        for (i in pointRefs.indices) {
            val pointRef = pointRefs.get(i)
            if (!selected.contains(pointRef)) {
                val newIndex = copy.addPoint(
                    points.get(i).x, points.get(i).y,
                    points.get(i).getType(), points.get(i).pointUid
                )
                indexMap.put(i, newIndex)
            }
        }

        // 辺のコピー
        for (edge in original.getEdges()) {
            // A missing entry becomes -1. For example, deleting point 1 drops edge (0,1) and keeps
            // edge (0,2).
            val newIndex1 = indexMap.get(edge.index1) ?: -1
            val newIndex2 = indexMap.get(edge.index2) ?: -1

            if (newIndex1 < 0 || newIndex2 < 0) {
                continue
            }
            // メッシュの細分化の場合はEdgeTypeをNormalに変更
            if (isSubDivide) {
                // NORMAL replaces every kept type here, AUTO_TRIANGULATION included.
                copy.addEdge(newIndex1, newIndex2, MEdge.EdgeType.NORMAL)
            } else {
                copy.addEdge(newIndex1, newIndex2, edge.type)
            }
        }

        // Writes the rebuilt copy back into the mesh object the undo was registered on.
        ICopyable.reflectCopy(
            original,
            copy
        )

        return groupUndo
    }

    /**
     * メッシュの辺から三角形を収集する。
     *
     * @param mesh 対象のメッシュ
     * @return 三角形のリスト
     */
    fun collectTriangles(mesh: GEditableMesh2): MutableList<Triangle> {
        // This local list shadows the triangles field, and the result only reaches the cache
        // through updateTriangles.
        val triangles: MutableList<Triangle> = java.util.ArrayList<Triangle>()
        val edges = mesh.getEdges()
        val points = mesh.getPoints()

        // For each edge (index1, index2), every other edge touching index1 gives a third point,
        // and a triangle exists when index2 and that point are also joined. The nested loops plus
        // list lookups make this cubic in the edge count.
        for (edge in edges) {
            val index1 = edge.index1
            val index2 = edge.index2

            // index1 を共有する別の辺を探す
            for (otherEdge in edges) {
                if (otherEdge == edge) continue

                if (otherEdge.hasIndex(index1)) {
                    // This is the far end of otherEdge; for example, edge (3,5) with otherEdge
                    // (3,8) gives 8.
                    val interSectIndex = if (otherEdge.index1 == index1) otherEdge.index2 else otherEdge.index1

                    // 3つ目の点と接続があるか確認
                    val searchEdge = MEdge(
                        min(index2.toDouble(), interSectIndex.toDouble()).toInt(),
                        max(index2.toDouble(), interSectIndex.toDouble()).toInt(),
                        MEdge.EdgeType.NORMAL
                    )
                    // The closing edge is built with the smaller index first and type NORMAL, so
                    // the match depends on MEdge equality against the stored edges.
                    if (edges.contains(searchEdge)) {
                        // 座標を取得して TriPoint を作成
                        val p1 = TriPoint(points.get(index1) as GVector2, index1)
                        val p2 = TriPoint(points.get(index2) as GVector2, index2)
                        val p3 = TriPoint(points.get(interSectIndex) as GVector2, interSectIndex)

                        // 三角形を作成
                        val triangle = Triangle(p1, p2, p3)

                        // 重複がないか確認
                        if (!triangles.contains(triangle)) {
                            // Each triangle is reached from several of its edges, and this check
                            // keeps one copy according to Triangle equality.
                            triangles.add(triangle)
                        }
                    }
                }
            }
        } // edges

        return triangles
    }

    fun updateTriangles() {
        // Call this after edges change and before subdivideMesh, which otherwise searches a stale
        // or empty list.
        triangles = collectTriangles(mesh)
    }

    /**
     * メッシュの細分化を行う
     *
     * @return アンドゥ情報
     */
    fun subdivideMesh(selected: GVector2): GroupUndo {
        val groupUndo = GroupUndo("Subdivide Mesh")

        val original = mesh

        val copy = GEditableMesh2(original.getMeshGuid())
        // Unlike deletePoints, the copy starts as a full clone of the mesh, because subdivision
        // only adds to it.
        ICopyable.reflectCopy(
            copy,
            original
        )

        copy.setNextPointUid(original.getNextPointUid())

        val undo = SimpleUndo(
            Messages.translate("COR3-0299"),
            original
        )

        undo.addUndoRedoListener {
            original.setPositionUpdated()
            original.setEdgeUpdated()
        }
        groupUndo += undo

        // triangles holds every 3 edges that close, also one around others: the smallest holding the click is the one it is in
        for (triangle in triangles.sortedBy { abs(GeometryUtil.signedArea2(it.vertexA, it.vertexB, it.vertexC)) }) {
            // Only the first containing triangle in ascending area order is split. If none
            // contains the point, the copy is written back unchanged.
            if (triangle.containsPoint(selected)) {
                copy.addPoint(triangle.centroid, MPoint2.PointType.NORMAL)
                copy.autoConnect(true, true)
                // Dropped from the cache so the split triangle is not offered again before the
                // next updateTriangles.
                triangles.remove(triangle)
                break
            }
        }

        ICopyable.reflectCopy(
            original,
            copy
        )
        return groupUndo
    }

    /**
     * 選択された辺をメッシュ上で削除します。
     *
     * @param selected 削除しようとする辺のリスト
     * @return アンドゥ情報
     */
    fun deleteEdges(selected: List<MEdge>): GroupUndo {
        // A set makes the per-edge membership test cheap, and duplicates in selected collapse.
        val deleteTargets = selected.toSet()
        val groupUndo = GroupUndo("Delete Edges")
        val original = mesh

        val copy = GEditableMesh2(original.getMeshGuid())
        copy.setNextPointUid(original.getNextPointUid())

        val undo = SimpleUndo(
            Messages.translate("CUBI-0135"),
            original
        )
        undo.addUndoRedoListener {
            original.setEdgeUpdated()
        }
        groupUndo += undo

        val points = original.getPoints()
        val pointRefs = original.getAllPointRef()

        val indexMap: HashMap<Int?, Int?> = HashMap<Int?, Int?>()

        // 点のコピーと新しいインデックスのマップ
        for (i in pointRefs.indices) {
            // Every point is kept, so the map holds every old index.
            val newIndex = copy.addPoint(
                points.get(i).x, points.get(i).y,
                points.get(i).getType(), points.get(i).pointUid
            )
            indexMap.put(i, newIndex)
        }

        // 辺のコピー(削除対象は除く)
        for (edge in original.getEdges()) {
            if (deleteTargets.contains(edge)) {
                continue
            }

            val newIndex1 = indexMap.get(edge.index1) ?: -1
            val newIndex2 = indexMap.get(edge.index2) ?: -1

            if (newIndex1 >= 0 && newIndex2 >= 0) {
                copy.addEdge(newIndex1, newIndex2, edge.type)
            }
        }

        ICopyable.reflectCopy(
            original,
            copy
        )

        return groupUndo
    }

    /**
     * 選択された点をメッシュ上で統合します
     *
     * @param mergeTargets 統合しようとする点のIDリスト
     * @return アンドゥ情報
     */
    fun mergePoints(mergeTargets: MutableList<Int>): GroupUndo {
        val groupUndo = GroupUndo("Merge Points")
        val original = mesh
        val copy = GEditableMesh2(original.getMeshGuid())
        ICopyable.reflectCopy(
            copy,
            original
        )

        copy.setNextPointUid(original.getNextPointUid())

        val undo = SimpleUndo(
            Messages.translate("CUBI-0135"),
            original
        )
        undo.addUndoRedoListener {
            original.setPositionUpdated()
            original.setEdgeUpdated()
        }
        groupUndo += undo

        // Filtering keeps mesh order, so the anchor is the first listed point in mesh order, not
        // in mergeTargets order. If nothing matches, first() throws NoSuchElementException.
        val selected = copy.getAllPointRef()
            .filter { ref: MeshPointRef2? -> mergeTargets.contains(ref!!.getIndex()) }
        val anchor = selected.first()
        val removali = selected.filterIndexed { index: Int, _: MeshPointRef2? -> index != 0 }
        val anchorPos = GVector2(0f, 0f)

        // 統合する頂点の中心にアンカーを設定
        for (pointRef in selected) {
            // Positions are averaged over all selected points including the anchor; for example,
            // (0,0), (2,0) and (4,6) give (2,2).
            anchorPos.x += pointRef.pos.x
            anchorPos.y += pointRef.pos.y
        }
        anchorPos.x /= selected.size.toFloat()
        anchorPos.y /= selected.size.toFloat()
        copy.points.get(anchor.getIndex()).x = anchorPos.x
        copy.points.get(anchor.getIndex()).y = anchorPos.y

        // アンカーに統合される点の接続先を繋ぎ直す
        val anchorConnectedPoints = ArrayList<Int>()
        for (pointRef in removali) {
            val mergeTarget = pointRef.getIndex()
            for (edge in copy.edges) {
                // Only edges other than auto triangulation ones are carried over to the anchor.
                if (edge.type == MEdge.EdgeType.AUTO_TRIANGULATION) {
                    continue
                }
                if (edge.index1 == mergeTarget) {
                    anchorConnectedPoints.add(edge.index2)
                } else if (edge.index2 == mergeTarget) {
                    anchorConnectedPoints.add(edge.index1)
                }
            }
        }

        val anchorIndex = anchor.getIndex()
        // Duplicates are removed and the anchor itself is excluded. Neighbours that are also being
        // merged still get an edge, which deletePoints then drops together with them.
        val anchorNewConnectedPoints = anchorConnectedPoints.toSet()
            .toList()
            .filter { p: Int -> p != anchorIndex }

        for (anchorConnectedPoint in anchorNewConnectedPoints) {
            // The new edges are always NORMAL, whatever type the edges they replace had.
            copy.addEdge(anchorIndex, anchorConnectedPoint, MEdge.EdgeType.NORMAL)
        }

        // This must be written back before deletePoints, which rebuilds from the mesh.
        ICopyable.reflectCopy(
            original,
            copy
        )

        // mergeTargetsをdeletePointに変換
        groupUndo.plusAssign(deletePoints(removali, false))

        return groupUndo
    }

    /**
     * 辺を加えます（既にある辺は加えません）。
     *
     * @param edges 加える辺のリスト
     * @return アンドゥ情報
     */
    fun createAddEdgesUndo(edges: List<MEdge>): GroupUndo {
        val groupUndo = GroupUndo("Add Edges")
        // There is no working copy here; edges are added to the mesh directly after the undo is
        // registered.
        val undo = SimpleUndo(Messages.translate("CUBI-0135"), mesh)
        undo.addUndoRedoListener {
            mesh.setEdgeUpdated()
        }
        groupUndo += undo
        edges.forEach { mesh.addEdgeIfNotExists(it.index1, it.index2, it.type) }
        return groupUndo
    }
}
