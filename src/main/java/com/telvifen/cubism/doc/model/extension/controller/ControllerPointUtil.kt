/*
 * Applies edits to selected points: controller curve points reached through ControllerPointRef,
 * and art mesh vertices reached through MeshPointRef. Undo entries are added before any change.
 * Drag positions are written to the points, and each affected controller extension is then
 * re-applied once. Deletion either strips points from controller curves or compacts an art mesh's
 * vertex arrays and triangle list.
 */
package com.telvifen.cubism.doc.model.extension.controller

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artMesh.MeshPointRef
import com.telvifen.doc.selection.IPointRef
import com.telvifen.type.Guid
import com.telvifen.undo.GroupUndo

/**
 * 選んだ点（コントローラの制御点・アートメッシュの頂点）の操作。
 */
object ControllerPointUtil {
    val instance get() = this

    /** ドラッグした制御点の位置を確定し、コントローラの結んだ頂点を動かす */
    fun applySelectedPoints(model: CModel, selectedPoints: List<IPointRef>) {
        // The LinkedHashSet makes each extension apply exactly once, in the order its first point
        // was met, even when several of its points move.
        val extensions = LinkedHashSet<CControllerExtension>()
        for (ref in selectedPoints.filterIsInstance<ControllerPointRef>()) {
            val point = ref.getControlPoint()
            // A point with no pending move position keeps its stored coordinates.
            ref.getMovePosOnCanvas()?.let { point.setPos(it) }
            (point.getOwner() as? CControllerExtension)?.let { extensions.add(it) }
        }
        extensions.forEach { it.apply(model) }
    }

    /** 選んだ制御点のコントローラと、それが結ぶアートメッシュのキーフォームの Undo を [modelUndo] に加える（動かす前に呼ぶ） */
    fun addUndo(selectedPoints: List<IPointRef>, modelUndo: GroupUndo) {
        for (extension in selectedPoints.filterIsInstance<ControllerPointRef>().mapNotNull { it.owner as? CControllerExtension }.distinct()) {
            modelUndo += extension.handler.createUndo()
            extension.boundArtMeshes().forEach { modelUndo += it.handler.createUndo_forKeyformEdit() }
        }
    }

    /** 選んだ制御点を曲線から除く（点が 2 つ未満になった曲線も除く）。Undo を [modelUndo] に加える */
    fun deleteSelectedPoints(model: CModel, selectedPoints: List<IPointRef>, modelUndo: GroupUndo) {
        val byExtension = selectedPoints.filterIsInstance<ControllerPointRef>()
            .map { it.getControlPoint() }
            .groupBy { it.getOwner() as? CControllerExtension }
        for ((extension, points) in byExtension) {
            if (extension == null) continue
            modelUndo += extension.handler.createUndo()
            val ids = points.map { it.ctrlPtId }.toSet()
            // Points are matched by ID across every curve of the extension. Curves left with fewer
            // than two points are then dropped, and the extension is flagged for rebinding.
            extension.controlCurves.forEach { curve -> curve.points.removeAll { it.ctrlPtId in ids } }
            extension.controlCurves.removeAll { it.points.size < 2 }
            extension.setNeedBind(true)
        }
    }

    /**
     * [guidList] のアートメッシュの、選んだ頂点を除く（その頂点を使う三角形も除く）。Undo は呼び出し側が
     * 先に [modelUndo] に加える。[level] は編集の段階（頂点の編集は段階によらない）。
     */
    fun deleteSelectedMeshPoints(mesh: CModelSource, guidList: List<Guid>, selectedPoints: List<IPointRef>, modelUndo: GroupUndo, level: Int) {
        val refs = selectedPoints.filterIsInstance<MeshPointRef>()
        for (guid in guidList) {
            val artMesh = mesh.getArtMeshSource(guid) ?: continue
            // Vertex refs are matched to this mesh by identity, not by equality.
            val removed = refs.filter { it.artMesh === artMesh }.map { it.index }.toSet()
            if (removed.isEmpty()) continue
            removePoints(artMesh, removed)
        }
    }

    private fun removePoints(artMesh: CArtMeshSource, removed: Set<Int>) {
        val count = artMesh.pointCount
        // newIndex maps each old vertex to its new index, or to -1 when removed; for example, four
        // vertices with vertex 1 removed give 0, -1, 1, 2 and n = 3.
        val newIndex = IntArray(count) { -1 }
        var n = 0
        for (i in 0 until count) if (i !in removed) newIndex[i] = n++
        fun compact(values: FloatArray): FloatArray {
            val ret = FloatArray(n * 2)
            for (i in 0 until count) {
                val j = newIndex[i]
                // The size check skips pairs missing from a shorter array rather than reading past
                // its end.
                if (j >= 0 && i * 2 + 1 < values.size) {
                    ret[j * 2] = values[i * 2]
                    ret[j * 2 + 1] = values[i * 2 + 1]
                }
            }
            return ret
        }
        val indices = ArrayList<Int>()
        val old = artMesh.indices
        for (t in 0 until old.size / 3) {
            val a = newIndex.getOrElse(old[t * 3]) { -1 }
            val b = newIndex.getOrElse(old[t * 3 + 1]) { -1 }
            val c = newIndex.getOrElse(old[t * 3 + 2]) { -1 }
            // A triangle is kept only if all three corners survive, renumbered through newIndex;
            // an old index outside the range counts as removed.
            if (a >= 0 && b >= 0 && c >= 0) indices.addAll(listOf(a, b, c))
        }
        artMesh.keyforms.forEach { (it as CArtMeshForm).positions = compact(it.positions) }
        artMesh.uvs = compact(artMesh.uvs)
        artMesh.positions = compact(artMesh.positions)
        artMesh.indices = indices.toIntArray()
        artMesh.setMeshUpdatedFlag__testImpl()
        artMesh.onModified()
    }
}
