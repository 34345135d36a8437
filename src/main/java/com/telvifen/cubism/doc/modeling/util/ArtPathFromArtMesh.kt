package com.telvifen.cubism.doc.modeling.util

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathHandler
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPoint
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CArrayList
import com.telvifen.type.CFloatColor

/**
 * Makes art paths along the outlines of the selected art meshes: the outline of a mesh is made of
 * the triangle edges that belong to one triangle only, chained into closed loops.
 */
object ArtPathFromArtMesh {

    /**
     * One closed art path for each outline loop of each selected art mesh, placed beside the mesh
     * and in the coordinates of its deformer (the mesh's current shape).
     */
    fun generateIndividually(main: CModelingEditMode_Main, pack: CECompletePack) {
        // Nothing happens without a current model or a selected art mesh, and no edit is begun
        // then.
        val model = main.currentModel ?: return
        val meshes = selectedMeshes(main, model)
        if (meshes.isEmpty()) return
        val undo = main.beginEdit(Messages.identity("Generate Art Path"))
        for (mesh in meshes) {
            // Positions are x, y pairs; a mesh whose current keyform is of another type gives no
            // path.
            val form = mesh.currentKeyform as? CArtMeshForm ?: continue
            val points = toVectors(form.positions)
            for (loop in outlineLoops(points, mesh.source.indices)) {
                create(main, mesh.source.localName, mesh.source, loop.map { points[it] }, undo)
            }
        }
        finish(main, pack)
    }

    /**
     * Closed art paths along the outline of all selected art meshes taken together (on the canvas,
     * under the root part): edges shared by two meshes at the same canvas position are inside the
     * whole and give no line.
     */
    fun generateCollectively(main: CModelingEditMode_Main, pack: CECompletePack) {
        val model = main.currentModel ?: return
        val meshes = selectedMeshes(main, model)
        if (meshes.isEmpty()) return
        val points = ArrayList<GVector2>()
        val indexOfPosition = HashMap<Pair<Int, Int>, Int>()
        val indices = ArrayList<Int>()
        for (mesh in meshes) {
            val local = mesh.allPointRefEx.map { it.getPosOnCanvas() }
            // Vertices at the same canvas position (to a hundredth of a pixel) are one vertex.
            val merged = local.map { p ->
                indexOfPosition.getOrPut(Pair(Math.round(p.x * 100), Math.round(p.y * 100))) {
                    // Example: (10.004, 3.2) and (10.001, 3.199) both give the key (1000, 320) and
                    // share one index; only a new key adds a point.
                    points.add(p)
                    points.size - 1
                }
            }
            // Triangles are renumbered to the merged vertices, so an edge two meshes share is
            // counted twice and left out as inside.
            mesh.source.indices.forEach { indices.add(merged[it]) }
        }
        // The edit begins only after all meshes are merged; finish ends it even when no loop is
        // found.
        val undo = main.beginEdit(Messages.identity("Generate Art Path"))
        for (loop in outlineLoops(points, indices.toIntArray())) {
            // The whole takes its name from the first selected mesh and gets no parent, unlike the
            // per-mesh paths.
            create(main, meshes.first().source.localName, null, loop.map { points[it] }, undo)
        }
        finish(main, pack)
    }

    private fun selectedMeshes(main: CModelingEditMode_Main, model: CModel): List<CArtMesh> =
        main.selector.getSelectedArtMeshes().mapNotNull { model.getArtMesh(it.guid) }

    private fun toVectors(positions: FloatArray): List<GVector2> =
        (0 until positions.size / 2).map { GVector2(positions[it * 2], positions[it * 2 + 1]) }

    /**
     * The outline loops of the triangles [indices] (three vertex numbers each): each loop lists
     * its vertex numbers in order; degenerate triangles are skipped.
     */
    internal fun outlineLoops(points: List<GVector2>, indices: IntArray): List<IntArray> {
        val count = HashMap<Pair<Int, Int>, Int>()
        for (t in 0 until indices.size / 3) {
            val a = indices[t * 3]; val b = indices[t * 3 + 1]; val c = indices[t * 3 + 2]
            // A triangle such as (1, 1, 2) would add the self-edge (1, 1) as an outline edge and
            // count its one real edge twice.
            if (a == b || b == c || a == c) continue
            for ((i, j) in listOf(a to b, b to c, c to a)) {
                // Unordered key, so the edge 5-2 of one triangle and 2-5 of its neighbour count
                // together.
                val e = if (i < j) i to j else j to i
                count[e] = (count[e] ?: 0) + 1
            }
        }
        val next = HashMap<Int, MutableList<Int>>()
        for ((e, n) in count) {
            // Count 1 is outline; 2 is shared inside; 3 or more (edges of more than two triangles)
            // also give no line.
            if (n != 1) continue
            next.getOrPut(e.first) { ArrayList() }.add(e.second)
            next.getOrPut(e.second) { ArrayList() }.add(e.first)
        }
        val used = HashSet<Pair<Int, Int>>()
        fun key(i: Int, j: Int) = if (i < j) i to j else j to i
        val loops = ArrayList<IntArray>()
        for ((start, neighbours) in next) {
            // A vertex on two loops still has unused edges after the first, so it can start a
            // second loop; HashMap order decides where each loop starts.
            val first = neighbours.firstOrNull { key(start, it) !in used } ?: continue
            val loop = arrayListOf(start)
            used.add(key(start, first))
            var cur = first
            while (cur != start) {
                loop.add(cur)
                // A chain that does not return to start ends here and is still kept, and made
                // closed by create.
                val n = next[cur]?.firstOrNull { key(cur, it) !in used } ?: break
                used.add(key(cur, n))
                cur = n
            }
            // Chains under three vertices, and any with a vertex number outside points, give no
            // path.
            if (loop.size >= 3 && loop.all { it in points.indices }) loops.add(loop.toIntArray())
        }
        return loops
    }

    private fun create(
        main: CModelingEditMode_Main,
        name: String,
        parent: com.telvifen.cubism.doc.model.ACParameterControllableSource?,
        loop: List<GVector2>,
        undo: com.telvifen.undo.GroupUndo
    ) {
        val n = loop.size
        val source = ArtPathHandler.createArtPathWithPoints(
            main, name, main.doc.modelSource, null, parent, null, undo,
            CArrayList(loop),
            CArrayList(List(n) { CArtPathPoint.DEFAULT_WIDTH }),
            CArrayList(List(n) { CFloatColor(CArtPathPoint.defaultColor()) }),
            CArrayList(List(n) { 1f }),
            CArrayList(List(n) { false })
        )
        // Every outline loop becomes a closed path, a chain cut short at a dead end as well.
        source.isClosed = true
    }

    private fun finish(main: CModelingEditMode_Main, pack: CECompletePack) {
        // Instances, palette and canvas are refreshed once, after every path of the command is
        // made.
        main.endEdit {
            main.doc.modelSource.updateModelInstances()
            pack.updatePartPalette()
            pack.repaintCanvas()
        }
    }
}
