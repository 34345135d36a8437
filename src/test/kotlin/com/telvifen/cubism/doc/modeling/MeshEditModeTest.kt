/*
 * Drives the mesh edit mode through editor commands on a one-mesh document. A local helper enters
 * the mode and adds a point by subdivision, which is then either applied with bind or cancelled
 * with unbind. The other tests select, merge and symmetrize points of the edited mesh through
 * commands and its point selector. Undo is checked after each change.
 */
package com.telvifen.cubism.doc.modeling

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CommandIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import com.telvifen.graphics3d.editableMesh.GEditableMeshHandler
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** The mesh edit mode: entered on the selected art mesh, applied as one undo step, or cancelled. */
class MeshEditModeTest {

    @Test
    fun anAppliedEditChangesTheMeshAndUndoTakesItBackACancelledOneLeavesIt() {
        val (doc, mesh) = MeshDocs.withMesh()
        // positions holds x, y pairs, so half its size is the point count.
        val before = mesh.positions.size / 2

        // Shared by the apply case and the cancel case, so both start from the same edit.
        fun editAddingAPoint() {
            val edited = MeshDocs.editMesh(doc)
            // editMesh must leave the document in mesh edit mode.
            assertSame(doc.editMode_meshEdit, onUi { doc.currentEditMode })
            onUi {
                // the subdivide tool: a click in a triangle adds its centre point, joined to it
                val p = edited.points
                // The centroid of points 0, 1 and 2 lies inside their triangle, so one point is
                // added there. The triangles are updated before subdividing.
                GEditableMeshHandler(edited).apply { updateTriangles() }.subdivideMesh(GVector2((p[0].x + p[1].x + p[2].x) / 3, (p[0].y + p[1].y + p[2].y) / 3))
            }
        }

        editAddingAPoint()
        // Applying returns to modeling mode and writes the edit into the art mesh.
        EditorFixture.command(ActionIds.bindIt())
        assertSame(doc.editMode_modeling, onUi { doc.currentEditMode })
        assertEquals(before + 1, mesh.positions.size / 2)
        // The single keyform grows with the mesh and keeps one x, y pair per point.
        assertEquals(mesh.positions.size, mesh.keyforms.single().positions.size)

        EditorFixture.command("CMD_UNDO")
        // One undo removes the whole applied edit.
        assertEquals(before, mesh.positions.size / 2)

        editAddingAPoint()
        // Cancelling leaves the mode and discards the added point.
        EditorFixture.command(ActionIds.unbindIt())
        assertSame(doc.editMode_modeling, onUi { doc.currentEditMode })
        assertEquals(before, mesh.positions.size / 2)
    }

    @Test
    fun theContextMenuSelectsAllPointsAndDeselectsThemEscapeClearsThem() {
        val (doc, _) = MeshDocs.withMesh()
        val mesh = MeshDocs.editMesh(doc)
        // The selection is read on the UI thread.
        fun selected() = onUi { mesh.selection.pointSelector.selectedCount }

        EditorFixture.command(CommandIds.meshSelectAll())
        assertEquals(mesh.points.size, selected())
        EditorFixture.command(CommandIds.meshDeselectAll())
        assertEquals(0, selected())
        EditorFixture.command(CommandIds.meshSelectAll())
        // Escape also clears a full selection.
        EditorFixture.command("CMD_ESCAPE")
        assertEquals(0, selected())
    }

    @Test
    fun pointsPickedAfterDeselectAllAreMerged() {
        val (doc, _) = MeshDocs.withMesh()
        val mesh = MeshDocs.editMesh(doc)
        // Deselecting first leaves only the two points added next in the selection.
        EditorFixture.command(CommandIds.meshDeselectAll())
        val before = mesh.points.size
        // two points picked on the canvas, as the point action selects them
        onUi { mesh.allPointRef.take(2).forEach { mesh.selection.pointSelector.add(it) } }

        EditorFixture.click("CMD_MERGE_MESH")
        // Merging the two picked points leaves one point fewer.
        assertEquals(before - 1, mesh.points.size)
    }

    @Test
    fun symmetrizeMirrorsTheSelectedPointAboutTheAxisAndUndoTakesItBack() {
        val (doc, _) = MeshDocs.withMesh()
        val mesh = MeshDocs.editMesh(doc)
        // Symmetry is a global setting, so the finally block turns it off again.
        MeshSymmetry.symmetryEnabled = true
        try {
            val point = mesh.allPointRef[0]
            val x = point.pos.x
            val axis = MeshSymmetry.axisPosition
            // A point on the axis would mirror onto itself and prove nothing.
            assertNotEquals(axis, x)
            onUi { mesh.selection.pointSelector.add(point) }

            EditorFixture.command(CommandIds.meshSymmetrize())
            // Mirroring about the axis gives 2 * axis - x. For example, axis 500 and x 200 give
            // 800.
            assertEquals(2 * axis - x, mesh.allPointRef[0].pos.x, 0.01f)

            EditorFixture.command("CMD_UNDO")
            assertEquals(x, mesh.allPointRef[0].pos.x, 0.01f)
        } finally {
            MeshSymmetry.symmetryEnabled = false
        }
    }
}
