package com.telvifen.cubism.view.context.action.action_meshEditor

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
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

/** The sub-tools of the mesh edit panel on the canvas, each undone inside the mesh edit; Cancel reverts what is left. */
class MeshEditSubToolsTest {

    @Test
    fun eachSubToolChangesTheMeshesItIsUsedOn() {
        // two square meshes of 4 points: a at 50..150, b at 250..350 (x), both 50..150 (y)
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE), Layer("b", 250, 50, 100, 100, Color.RED))
        val sources = doc.modelSource.allArtMeshes
        val before = sources.map { it.positions.copyOf() }
        onUi { sources.forEach { doc.editMode_modeling.selector.addSelected(it.id) } }
        EditorFixture.click(ActionIds.meshEdit())
        val (a, b) = onUi { doc.editMode_meshEdit.editDataList!!.map { it.editableMesh } }
        val panel = ToolMode_MeshEdit_Manual.toolPanel_2
        fun use(tool: CAbstractButton, vararg at: Pair<Float, Float>) {
            onUi { tool.doClick() }
            CanvasPictures.drag(*at)
        }
        fun points() = onUi { a.points.size to b.points.size }
        fun undone() {
            EditorFixture.click("CMD_UNDO")
            assertEquals(4 to 4, points())
        }

        use(panel.btn_point_add, 80f to 120f)
        assertEquals(5 to 4, points())
        undone()
        MeshSymmetry.symmetryEnabled = true
        MeshSymmetry.axisPosition = 200f
        try {
            use(panel.btn_point_add, 80f to 120f)
            // the point and its mirror across the axis
            assertEquals(listOf(80, 320), onUi { a.points.drop(4).map { Math.round(it.x) }.sorted() })
        } finally {
            MeshSymmetry.symmetryEnabled = false
        }
        undone()
        use(panel.btn_subdivide_mesh, 130f to 70f)
        assertEquals(5 to 4, points())
        undone()
        use(panel.btn_point_remove, 252f to 52f)
        assertEquals(4 to 3, points())
        undone()
        // the eraser's brush (100 px across) takes a corner of each mesh
        use(panel.btn_eraser, 150f to 150f, 250f to 150f)
        assertEquals(3 to 3, points())
        undone()
        use(panel.btn_lasso, 20f to 100f, 380f to 100f, 380f to 20f, 20f to 20f, 20f to 99f)
        assertEquals(2 to 2, onUi { a.selection.pointSelector.selectedCount to b.selection.pointSelector.selectedCount })
        EditorFixture.click("CMD_UNDO")
        assertEquals(0, onUi { a.selection.pointSelector.selectedCount })
        use(panel.btn_stroke_mesh, 50f to 250f, 200f to 250f, 350f to 250f)
        assertTrue(onUi { a.points.size > 4 && a.points.all { it.y in 225f..275f } }, "stroke mesh: ${a.points}")

        // Cancel takes back the stroke and leaves the art meshes as they were
        onUi { panel.btnUnBindIt.doClick() }
        assertEquals(4 to 4, points())
        assertEquals(before.map { it.toList() }, sources.map { it.positions.toList() })
    }

    @Test
    fun undoOfAnAppliedEditTakesBackWhatMeshEditStartsFrom() {
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE), Layer("b", 250, 50, 100, 100, Color.RED))
        val a = doc.modelSource.allArtMeshes.first()
        onUi { doc.editMode_modeling.selector.addSelected(a.id) }
        val panel = ToolMode_MeshEdit_Manual.toolPanel_2
        fun opened(): Int {
            EditorFixture.click(ActionIds.meshEdit())
            return onUi { doc.editMode_meshEdit.editDataList!!.single().editableMesh.points.size }
        }
        opened()
        onUi { panel.btn_point_add.doClick() }
        CanvasPictures.drag(80f to 120f)
        onUi { panel.btnBindIt.doClick() }
        EditorFixture.click("CMD_UNDO")
        assertEquals(4, opened())
        onUi { panel.btnUnBindIt.doClick() }
        EditorFixture.click("CMD_REDO")
        assertEquals(5, opened())
        onUi { panel.btnUnBindIt.doClick() }
    }
}
