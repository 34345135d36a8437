/*
 * Enters mesh edit and picks the stroke mesh tool. It then sets a stroke path on the modeling view
 * directly, with no drag, and refreshes the tool panel. The point count is compared with the
 * starting count in the edited mesh and again in the art mesh after applying.
 */
package com.telvifen.cubism.doc.modeling

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The stroke mesh tool: a stroke drawn in the mesh editor gives the edited mesh points along it. */
class StrokeMeshTest {

    @Test
    fun aStrokeGivesTheMeshPointsAlongItThatApplyKeeps() {
        val (doc, mesh) = MeshDocs.withMesh()
        val before = mesh.positions.size / 2

        EditorFixture.command(ActionIds.meshEdit())
        EditorFixture.command(ActionIds.Tool.Modeling.MeshEdit.strokeMesh())
        onUi {
            // the stroke a drag across the mesh leaves
            val view = EditorFixture.appCtrl.currentViewContext as CEViewContext_ModelingView
            // Three canvas points running from x 200 to x 800 near y 500.
            view.strokeDataManager.setStrokePath(arrayListOf(GVector2(200f, 500f), GVector2(500f, 520f), GVector2(800f, 500f)))
            // Refreshes the tool panel after the path is set.
            ToolMode_MeshEdit_Manual.toolPanel_2.updateUI()
        }
        // single() requires that exactly one mesh is being edited.
        val edited = onUi { doc.editMode_meshEdit.editDataList!!.single().editableMesh.points.size }
        assertTrue(edited > before, "points: $edited")

        // Binding applies the edit, so the art mesh keeps the added points.
        EditorFixture.command(ActionIds.bindIt())
        assertTrue(mesh.positions.size / 2 > before, "points: ${mesh.positions.size / 2}")
    }
}
