package com.telvifen.cubism.doc.modeling

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import com.telvifen.graphics3d.editableMesh.GEditableMeshHandler
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** The mesh edit mode: entered on the selected art mesh, applied as one undo step, or cancelled. */
class MeshEditModeTest {

    @Test
    fun anAppliedEditChangesTheMeshAndUndoTakesItBackACancelledOneLeavesIt() {
        val (doc, mesh) = MeshDocs.withMesh()
        val before = mesh.positions.size / 2

        fun editAddingAPoint() {
            EditorFixture.command(ActionIds.meshEdit())
            assertSame(doc.editMode_meshEdit, onUi { doc.currentEditMode })
            onUi {
                // the subdivide tool: a click in a triangle adds its centre point, joined to it
                val edited = doc.editMode_meshEdit.editDataList!!.single().editableMesh
                val p = edited.points
                GEditableMeshHandler(edited).apply { updateTriangles() }.subdivideMesh(GVector2((p[0].x + p[1].x + p[2].x) / 3, (p[0].y + p[1].y + p[2].y) / 3))
            }
        }

        editAddingAPoint()
        EditorFixture.command(ActionIds.bindIt())
        assertSame(doc.editMode_modeling, onUi { doc.currentEditMode })
        assertEquals(before + 1, mesh.positions.size / 2)
        assertEquals(mesh.positions.size, mesh.keyforms.single().positions.size)

        EditorFixture.command("CMD_UNDO")
        assertEquals(before, mesh.positions.size / 2)

        editAddingAPoint()
        EditorFixture.command(ActionIds.unbindIt())
        assertSame(doc.editMode_modeling, onUi { doc.currentEditMode })
        assertEquals(before, mesh.positions.size / 2)
    }
}
