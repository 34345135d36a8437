/*
 * Checks point deletion in three settings. The first is the art mesh in modeling mode, traced
 * through its position and index arrays. The second is the mesh editor, where points and edges are
 * counted. The third is a two-layer canvas where drags select and move points, so undo and redo of
 * the move and of the selection are checked step by step before a delete.
 */
package com.telvifen.cubism.doc.modeling

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artMesh.MeshPointRef
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.event.InputEvent

/** Deleting the selected points of an art mesh in the modeling mode, and undoing it. */
class MeshPointDeleteTest {

    @Test
    fun theSelectedPointAndItsTrianglesGoAndUndoBringsThemBack() {
        val (doc, mesh) = MeshDocs.withMesh()
        // Copies are taken because the arrays are compared after the mesh changes.
        val positions = mesh.positions.copyOf()
        val indices = mesh.indices.copyOf()
        // Selects point 1 of the quad in its only keyform.
        onUi { doc.editMode_modeling.selector.addSelectedPoint(MeshPointRef(mesh, mesh.keyforms.single() as CArtMeshForm, 1)) }

        EditorFixture.click("CMD_DELETE_SELECTED_MESH_POINTS")
        // the quad loses its corner 1 and the triangle (0, 1, 2) with it
        assertEquals(listOf(positions[0], positions[1], positions[4], positions[5], positions[6], positions[7]), mesh.positions.toList())
        // The remaining triangle uses the three remaining points, renumbered 0, 1 and 2.
        assertEquals(listOf(0, 1, 2), mesh.indices.toList())
        // The keyform shrinks as well: 3 points x 2 = 6 values.
        assertEquals(6, mesh.keyforms.single().positions.size)
        // The delete also empties the selection.
        assertEquals(0, onUi { doc.editMode_modeling.selector.selectedPoints.size })

        EditorFixture.command("CMD_UNDO")
        assertArrayEquals(positions, mesh.positions)
        assertArrayEquals(indices, mesh.indices)
    }

    @Test
    fun deleteInTheMeshEditorRemovesTheSelectedPointWithItsEdgesAndUndoBringsThemBack() {
        val (doc, _) = MeshDocs.withMesh()
        val mesh = MeshDocs.editMesh(doc)
        val points = mesh.points.size
        val edges = mesh.edges.size
        val corner = mesh.allPointRef[1]
        // The edges touching point 1 are counted before the delete, because they go with it.
        val joined = mesh.edges.count { it.index1 == 1 || it.index2 == 1 }
        onUi { mesh.selection.pointSelector.add(corner) }

        EditorFixture.command("CMD_DELETE")
        assertEquals(points - 1, mesh.points.size)
        assertEquals(edges - joined, mesh.edges.size)
        // The editor's selection is emptied as well.
        assertEquals(0, mesh.selection.pointSelector.selectedCount)

        EditorFixture.command("CMD_UNDO")
        assertEquals(points, mesh.points.size)
        assertEquals(edges, mesh.edges.size)
    }

    @Test
    fun aPointDraggedOnTheCanvasIsUndoneApartFromItsSelectionAndPointsPickedThereComeBackAfterDelete() {
        // Two 100 x 100 layers on a 400 x 300 canvas, with a at (50, 50) and b at (250, 50).
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE), Layer("b", 250, 50, 100, 100, Color.RED))
        val a = onUi { doc.modelSource.allArtMeshes.single { it.localName == "a" } }
        fun points() = onUi { a.keyforms.single().positions.toList() }
        fun selected() = onUi { doc.editMode_modeling.selector.selectedPoints.size }
        // The arrow tool and this edit level let the drags below pick and move points, as the
        // selection counts show.
        onUi { EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.toolGroupArrow().doClick() }
        EditorFixture.click("CMD_EDIT_LEVEL_2")
        // Renders the canvas once before any drag.
        CanvasPictures.canvasPixels()
        CanvasPictures.drag(100f to 100f)
        val before = points()
        // A three-step drag moves the selected point.
        CanvasPictures.drag(150f to 150f, 155f to 155f, 160f to 160f)
        val moved = points()
        // The first undo takes back the move but keeps the selection, and the second undo clears
        // the selection.
        EditorFixture.click("CMD_UNDO")
        assertEquals(before to 1, points() to selected())
        EditorFixture.click("CMD_UNDO")
        assertEquals(0, selected())
        // Two redos restore both the selection and the move.
        EditorFixture.click("CMD_REDO")
        EditorFixture.click("CMD_REDO")
        assertEquals(moved to 1, points() to selected())

        // Shift adds the point at (50, 50), so the delete removes two points, which is four
        // values.
        CanvasPictures.drag(50f to 50f, mods = InputEvent.SHIFT_DOWN_MASK)
        EditorFixture.click("CMD_DELETE_SELECTED_MESH_POINTS")
        assertEquals(moved.size - 4, points().size)
        EditorFixture.click("CMD_UNDO")
        // Undo brings the deleted points back at their moved positions.
        assertEquals(moved, points())
    }
}
