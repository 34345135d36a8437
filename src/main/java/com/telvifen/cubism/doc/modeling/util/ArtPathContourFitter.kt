package com.telvifen.cubism.doc.modeling.util

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPointRef
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPoint
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.ui.artPath.ArtPathLinePicker
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CFloatColor

/**
 * Fits the selected art paths to the outline of the region art meshes: those named in the
 * line-info pick target's region ids ([ArtPathLinePicker.pickTarget]), or the selected art
 * meshes when none is named. Only outline parts within the maximum line width of the pick
 * parameters ([ArtPathLinePicker.pickParam]) are taken.
 */
object ArtPathContourFitter {

    /** Moves the control points (the selected ones, or all) onto the nearest point of the outline. */
    fun fit(main: CModelingEditMode_Main, pack: CECompletePack) {
        val model = main.currentModel ?: return
        val paths = main.selector.getAllSelectedObjects(model).filterIsInstance<CArtPath>()
        val outline = regionOutline(main, model)
        // Both selected art paths and an outline are needed; otherwise no undo edit is started.
        if (paths.isEmpty() || outline.isEmpty()) return
        // Selected point ids. When there are none, every point of each path is moved.
        val selectedIds = main.selector.getSelectedPoints().mapNotNull { (it as? ArtPathPointRef)?.sourcePoint?.ctrlPtId }.toSet()
        val limit = ArtPathLinePicker.pickParam.maxLineWidth
        val name = Messages.identity("Fit Art Path to Contour")
        // One edit covers all paths, so a single undo reverts the whole fit.
        val undo = main.beginEdit(name)
        for (path in paths) {
            val form = path.currentKeyform as? CArtPathForm ?: continue
            // The keyform undo is added before any point of this path moves.
            undo += path.source.handler.createUndo_forKeyformEdit(name)
            // refs lines up with form.positions by index.
            val refs = form.getAllPointRefEx(model)
            for ((i, point) in form.positions.withIndex()) {
                if (selectedIds.isNotEmpty() && point.ctrlPtId !in selectedIds) continue
                val pos = refs[i].getPosOnCanvas()
                // The nearest point is searched over every outline segment of every region mesh.
                val nearest = outline.map { (a, b) -> nearestOnSegment(pos, a, b) }.minByOrNull { dist(it, pos) } ?: continue
                // Points farther than maxLineWidth from the outline stay where they are.
                if (dist(nearest, pos) <= limit) refs[i].moveToOnCanvas(nearest)
            }
        }
        finish(main, pack)
    }

    /**
     * Adds a control point to the selected art paths where an outline vertex of the region meshes
     * lies near the path: at the point of the path nearest to the vertex, in every keyform at the
     * same place between its two neighbouring points.
     */
    fun addNearPoints(main: CModelingEditMode_Main, pack: CECompletePack) {
        val model = main.currentModel ?: return
        val paths = main.selector.getAllSelectedObjects(model).filterIsInstance<CArtPath>()
        // The first end of each outline segment is a loop vertex, so this lists every vertex of
        // every loop once.
        val vertices = regionOutline(main, model).map { it.first }
        if (paths.isEmpty() || vertices.isEmpty()) return
        val limit = ArtPathLinePicker.pickParam.maxLineWidth
        val name = Messages.identity("Add Art Path Points")
        val undo = main.beginEdit(name)
        for (path in paths) {
            val form = path.currentKeyform as? CArtPathForm ?: continue
            val canvas = form.getAllPointRefEx(model).map { it.getPosOnCanvas() }
            val n = canvas.size
            // With fewer than two points a path has no segment.
            if (n < 2) continue
            // A closed path also has the segment from the last point back to the first.
            val segments = if (path.source.isClosed) n else n - 1
            // (segment index, place between its ends 0..1) of each new point
            val inserts = ArrayList<Pair<Int, Float>>()
            for (v in vertices) {
                var best: Pair<Int, Float>? = null
                // A vertex counts only within limit. With <=, an equal distance goes to the later
                // segment.
                var bestDist = limit
                for (s in 0 until segments) {
                    val a = canvas[s]
                    val b = canvas[(s + 1) % n]
                    val t = projection(v, a, b)
                    // Points at the ends of a segment are there already.
                    if (t <= 0.01f || t >= 0.99f) continue
                    val d = dist(GVector2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t), v)
                    if (d <= bestDist) { bestDist = d; best = Pair(s, t) }
                }
                best?.let { inserts.add(it) }
            }
            if (inserts.isEmpty()) continue
            // The whole-path undo is needed because points are inserted into every keyform, not
            // only the current one.
            undo += path.source.handler.createUndo_forAllEdit(name)
            // distinct drops repeated (segment, t) pairs. The places are sorted so new points are
            // inserted in order from a toward b.
            val bySegment = inserts.distinct().groupBy({ it.first }, { it.second }).mapValues { e -> e.value.sorted() }
            // Each new point gets one id shared by all keyforms.
            val ids = bySegment.mapValues { e -> e.value.map { CArtPathPoint(path.source.guid).ctrlPtId } }
            for (keyform in path.source.keyforms) {
                // A copy is taken because positions is cleared and rebuilt in place.
                val original = ArrayList(keyform.positions)
                // Keyforms with a different point count than the current one are left unchanged.
                if (original.size != n) continue
                keyform.positions.clear()
                for (s in 0 until n) {
                    val a = original[s]
                    keyform.positions.add(a)
                    val b = original[(s + 1) % n]
                    val places = bySegment[s] ?: continue
                    for ((k, t) in places.withIndex()) {
                        val pa = a.curvePointPosition.point
                        val pb = b.curvePointPosition.point
                        val p = CArtPathPoint(path.source.guid)
                        p.ctrlPtId = ids.getValue(s)[k]
                        // Each keyform uses its own neighbour points with the t found on the
                        // current keyform. Example: t = 0.25 between (0,0) and (4,8) gives (1,2).
                        p.curvePointPosition.point = GVector2(pa.x + (pb.x - pa.x) * t, pa.y + (pb.y - pa.y) * t)
                        p.width = a.width + (b.width - a.width) * t
                        p.opacity = a.opacity + (b.opacity - a.opacity) * t
                        // The color is copied from the first end, not blended.
                        p.color = CFloatColor(a.color)
                        keyform.positions.add(p)
                    }
                }
            }
        }
        finish(main, pack)
    }

    /** Outline segments (canvas) of the region meshes. */
    private fun regionOutline(main: CModelingEditMode_Main, model: CModel): List<Pair<GVector2, GVector2>> {
        // The ids are comma separated and blanks are dropped: "a, ,b" gives [a, b]. With no names,
        // the selected art meshes are used.
        val names = ArtPathLinePicker.pickTarget.regionArtMeshIdNames.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val sources = if (names.isEmpty()) main.selector.getSelectedArtMeshes()
        else main.doc.modelSource.allArtMeshes.filter { it.id.idString in names }
        val result = ArrayList<Pair<GVector2, GVector2>>()
        // Meshes without an instance in the model are skipped.
        for (mesh in sources.mapNotNull { model.getArtMesh(it.guid) }) {
            val points = mesh.allPointRefEx.map { it.getPosOnCanvas() }
            for (loop in ArtPathFromArtMesh.outlineLoops(points, mesh.source.indices)) {
                // The last pair closes each loop from its last vertex back to its first.
                for (i in loop.indices) result.add(Pair(points[loop[i]], points[loop[(i + 1) % loop.size]]))
            }
        }
        return result
    }

    private fun projection(p: GVector2, a: GVector2, b: GVector2): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        // A zero-length segment gives 0, so its nearest point is a.
        if (len2 == 0f) return 0f
        // Clamping keeps the nearest point on the segment rather than on its extended line.
        return (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0f, 1f)
    }

    private fun nearestOnSegment(p: GVector2, a: GVector2, b: GVector2): GVector2 {
        val t = projection(p, a, b)
        return GVector2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
    }

    private fun dist(a: GVector2, b: GVector2): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }

    private fun finish(main: CModelingEditMode_Main, pack: CECompletePack) {
        // The instance update and the repaint run inside endEdit, after the edits are done.
        main.endEdit {
            main.doc.modelSource.updateModelInstances()
            pack.repaintCanvas()
        }
    }
}
