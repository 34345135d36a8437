package com.telvifen.cubism.view.context.action.action_meshEditor

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual
import com.telvifen.ui.control.CAbstractButton
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import kotlin.math.abs

/** The sub-tools of the mesh edit panel on the canvas, each undone inside the mesh edit; Cancel reverts what is left. */
class MeshEditSubToolsTest {

    @Test
    fun eachSubToolChangesTheMeshesItIsUsedOn() {
        // two square meshes of 4 points: a at 50..150, b at 250..350 (x), both 50..150 (y)
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE), Layer("b", 250, 50, 100, 100, Color.RED))
        val sources = doc.modelSource.allArtMeshes
        // Copies taken before mesh edit, for the check after Cancel.
        val before = sources.map { it.positions.copyOf() }
        onUi { sources.forEach { doc.editMode_modeling.selector.addSelected(it.id) } }
        EditorFixture.click(ActionIds.meshEdit())
        // One edit data per selected mesh, taken here as a, then b.
        val (a, b) = onUi { doc.editMode_meshEdit.editDataList!!.map { it.editableMesh } }
        val panel = ToolMode_MeshEdit_Manual.toolPanel_2
        fun use(tool: CAbstractButton, vararg at: Pair<Float, Float>) {
            onUi { tool.doClick() }
            CanvasPictures.drag(*at)
        }
        fun points() = onUi { a.points.size to b.points.size }
        fun undone() {
            // Every undo must bring both meshes back to their 4 corners.
            EditorFixture.click("CMD_UNDO")
            assertEquals(4 to 4, points())
        }

        // 80,120 is inside a, so only a gets the point.
        use(panel.btn_point_add, 80f to 120f)
        assertEquals(5 to 4, points())
        undone()
        MeshSymmetry.symmetryEnabled = true
        // The axis at 200 lies midway between a (50..150) and b (250..350). The mirror of x 80 is
        // 320.
        MeshSymmetry.axisPosition = 200f
        try {
            use(panel.btn_point_add, 80f to 120f)
            // the point and its mirror across the axis
            assertEquals(listOf(80, 320), onUi { a.points.drop(4).map { Math.round(it.x) }.sorted() })
        } finally {
            // Symmetry is a shared setting. It is turned off even when the check fails, so later
            // steps add single points.
            MeshSymmetry.symmetryEnabled = false
        }
        undone()
        // 130,70 is inside a, and the subdivision adds one point there.
        use(panel.btn_subdivide_mesh, 130f to 70f)
        assertEquals(5 to 4, points())
        undone()
        // 252,52 is next to b's top left corner at 250,50.
        use(panel.btn_point_remove, 252f to 52f)
        assertEquals(4 to 3, points())
        undone()
        // the eraser's brush (100 px across) takes a corner of each mesh
        use(panel.btn_eraser, 150f to 150f, 250f to 150f)
        assertEquals(3 to 3, points())
        undone()
        // The box 20..380 x 20..100 holds the two top corners (y 50) of each mesh, and neither
        // bottom corner (y 150).
        use(panel.btn_lasso, 20f to 100f, 380f to 100f, 380f to 20f, 20f to 20f, 20f to 99f)
        assertEquals(2 to 2, onUi { a.selection.pointSelector.selectedCount to b.selection.pointSelector.selectedCount })
        // Undo clears the lasso's selection.
        EditorFixture.click("CMD_UNDO")
        assertEquals(0, onUi { a.selection.pointSelector.selectedCount })
        // The stroke along y 250 lies below both meshes. It replaces a's points with a band round
        // the stroke, and the check allows 25 either side.
        use(panel.btn_stroke_mesh, 50f to 250f, 200f to 250f, 350f to 250f)
        assertTrue(onUi { a.points.size > 4 && a.points.all { it.y in 225f..275f } }, "stroke mesh: ${a.points}")

        // Cancel takes back the stroke and leaves the art meshes as they were
        onUi { panel.btnUnBindIt.doClick() }
        assertEquals(4 to 4, points())
        // The art meshes keep the positions copied before mesh edit began.
        assertEquals(before.map { it.toList() }, sources.map { it.positions.toList() })
    }

    @Test
    fun theEditedMeshesAreDrawnAndThePanelGoesWithTheMode() {
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE), Layer("b", 250, 50, 100, 100, Color.RED))
        onUi { doc.modelSource.allArtMeshes.forEach { doc.editMode_modeling.selector.addSelected(it.id) } }
        // where the mesh edit panel shows, at the view's top left
        val panelAt = onUi { appCtrl.completePack.currentViewContext!!.cameraManager.viewportRectOnComponent.let { it.x + 150f to it.y + 70f } }
        // The pixel where the panel shows, before mesh edit, for comparison after Cancel.
        val before = CanvasPictures.canvasPixels(panelAt)
        // the mesh's lines (light blue) show over the blue texture, where it has no green
        fun lineAt(x: Float, y: Float) = CanvasPictures.pixelsAcross(x, y).any { it shr 8 and 255 > 128 }
        EditorFixture.click(ActionIds.meshEdit())
        // 100,100 lies on the diagonal from 50,50 to 150,150.
        assertTrue(lineAt(100f, 100f), "the diagonal of mesh a")
        assertTrue(!lineAt(80f, 117f))
        onUi { ToolMode_MeshEdit_Manual.toolPanel_2.btn_point_add.doClick() }
        CanvasPictures.drag(80f to 120f)
        assertTrue(lineAt(80f, 117f), "the added point")
        onUi { ToolMode_MeshEdit_Manual.toolPanel_2.btnUnBindIt.doClick() }
        // Once Cancel ends the mode, the panel's place looks as it did before.
        assertEquals(before, CanvasPictures.canvasPixels(panelAt))
    }

    @Test
    fun twoStrokesGiveABandEachWithNoPointOnAnother() {
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE))
        onUi { doc.editMode_modeling.selector.addSelected(doc.modelSource.allArtMeshes.single().id) }
        EditorFixture.click(ActionIds.meshEdit())
        val mesh = onUi { doc.editMode_meshEdit.editDataList!!.single().editableMesh }
        val panel = ToolMode_MeshEdit_Manual.toolPanel_2
        onUi { panel.btn_stroke_mesh.doClick() }
        // two strokes across the square, 60 apart, with a point every pixel as a drag gives
        for (y in listOf(70f, 130f)) CanvasPictures.drag(*(40..160).map { it.toFloat() to y }.toTypedArray())
        val (points, indices) = onUi { mesh.points.map { it.x to it.y } to mesh.getGlIndices() }
        // a pair across each stroke every mesh step (20) along it: 7 pairs over 120
        assertEquals(2 * 7 * 2, points.size)
        assertEquals(points.size, points.distinct().size, "points on another point")
        // the triangles cover each band (120 long, as wide as the width setting, 40) once
        val area = (indices.indices step 3).sumOf { t ->
            val (a, b, c) = (0..2).map { points[indices[t + it]] }
            abs((b.first - a.first) * (c.second - a.second) - (b.second - a.second) * (c.first - a.first)) / 2.0
        }
        // The tolerance of 200 is about 2 % of the expected 9600.
        assertEquals(2 * 120 * 40.0, area, 200.0)
        onUi { panel.btnUnBindIt.doClick() }
    }

    @Test
    fun eachPointAddedShowsItsSquareAsItIsAdded() {
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE))
        onUi { doc.editMode_modeling.selector.addSelected(doc.modelSource.allArtMeshes.single().id) }
        EditorFixture.click(ActionIds.meshEdit())
        onUi { ToolMode_MeshEdit_Manual.toolPanel_2.btn_point_add.doClick() }
        // 8 points added one by one to the 4 corners; each new square (6 across) shows above and below its point
        for ((x, y) in listOf(70f to 70f, 130f to 75f, 75f to 130f, 125f to 125f, 100f to 90f, 90f to 110f, 112f to 105f, 100f to 135f)) {
            CanvasPictures.drag(x to y)
            // The samples sit 2 px left and right and 3 px above and below the point, all inside
            // its 6 px square.
            val sides = listOf(-2f, 2f).flatMap { dx -> listOf(-3f, 3f).map { dy -> CanvasPictures.pixelsAcross(x + dx, y + dy).any { it shr 8 and 255 > 128 } } }
            assertEquals(listOf(true, true, true, true), sides, "the square of the point at $x, $y")
        }
        onUi { ToolMode_MeshEdit_Manual.toolPanel_2.btnUnBindIt.doClick() }
    }

    @Test
    fun pointsAddedInsideASquareSplitTheTriangleTheyFallIn() {
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE), Layer("b", 250, 50, 100, 100, Color.RED))
        onUi { doc.modelSource.allArtMeshes.forEach { doc.editMode_modeling.selector.addSelected(it.id) } }
        EditorFixture.click(ActionIds.meshEdit())
        val a = onUi { doc.editMode_meshEdit.editDataList!!.first().editableMesh }
        val panel = ToolMode_MeshEdit_Manual.toolPanel_2
        // points, triangles, and the area the triangles cover: the square's 100x100 when none overlap
        fun shape() = onUi {
            // Every three indices make one triangle.
            val i = a.getGlIndices()
            val p = a.points
            val area = (i.indices step 3).sumOf { t ->
                val (u, v, w) = Triple(p[i[t]], p[i[t + 1]], p[i[t + 2]])
                // Half the absolute cross product of two edges is the triangle's area.
                Math.abs((v.x - u.x) * (w.y - u.y) - (v.y - u.y) * (w.x - u.x)) / 2.0
            }
            Triple(p.size, i.size / 3, Math.round(area))
        }
        onUi { panel.btn_point_add.doClick() }
        CanvasPictures.drag(80f to 120f)
        // One point inside one of the square's 2 triangles splits it into 3, making 4 triangles.
        assertEquals(Triple(5, 4, 10000L), shape())
        CanvasPictures.drag(130f to 70f)
        // The second point splits another triangle, making 6.
        assertEquals(Triple(6, 6, 10000L), shape())
        // subdivide twice at one place: the triangle the click is in, then the smaller one there
        onUi { panel.btn_subdivide_mesh.doClick() }
        CanvasPictures.drag(60f to 140f)
        CanvasPictures.drag(60f to 140f)
        // Each subdivision adds a point and 2 triangles: 6 + 2 = 8 points, 6 + 4 = 10 triangles.
        // The area stays at 10000, so nothing overlaps.
        assertEquals(Triple(8, 10, 10000L), shape())
        onUi { panel.btnUnBindIt.doClick() }
    }

    @Test
    fun undoOfAnAppliedEditTakesBackWhatMeshEditStartsFrom() {
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE), Layer("b", 250, 50, 100, 100, Color.RED))
        val a = doc.modelSource.allArtMeshes.first()
        onUi { doc.editMode_modeling.selector.addSelected(a.id) }
        val panel = ToolMode_MeshEdit_Manual.toolPanel_2
        // Each call enters mesh edit again and returns a's point count as it opens.
        fun opened(): Int {
            EditorFixture.click(ActionIds.meshEdit())
            return onUi { doc.editMode_meshEdit.editDataList!!.single().editableMesh.points.size }
        }
        opened()
        onUi { panel.btn_point_add.doClick() }
        CanvasPictures.drag(80f to 120f)
        // Apply ends the edit with a's 5 points kept.
        onUi { panel.btnBindIt.doClick() }
        EditorFixture.click("CMD_UNDO")
        // After undoing the applied edit, mesh edit opens from the 4 corners again.
        assertEquals(4, opened())
        // The reopened edit is cancelled before redo.
        onUi { panel.btnUnBindIt.doClick() }
        EditorFixture.click("CMD_REDO")
        assertEquals(5, opened())
        onUi { panel.btnUnBindIt.doClick() }
    }
}
