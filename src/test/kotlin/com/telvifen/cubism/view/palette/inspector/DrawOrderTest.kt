/*
 * Checks the mesh draw order dialog on two blank art meshes selected together. Confirming it sets
 * their orders to 500 and 490, and the parts palette shows the same values. One undo puts both
 * back to 1000.
 */
package com.telvifen.cubism.view.palette.inspector

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.button
import com.telvifen.cubism.EditorFixture.clickForDialog
import com.telvifen.cubism.EditorFixture.clickItemForDialog
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.newModel
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.selectInPartsPalette
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeTableModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 35: the draw order of the selected art meshes. */
class DrawOrderTest {

    /**
     * Each mesh must have one draw order across all its keyforms; single() fails if they differ.
     */
    private fun orders(meshes: List<CArtMeshSource>) = meshes.map { m -> m.keyforms.map { it.drawOrder }.distinct().single() }

    /** The draw order the parts palette shows on the row of [mesh]. */
    private fun paletteOrder(mesh: CArtMeshSource): Any? = onUi {
        val palette = appCtrl.mainFrameCtrl.paletteCtrl_parts.viewCtrl().getView()
        // Reads the cell in the draw order column on the mesh's row.
        palette.treeTable.jTable.getValueAt(palette.findRowIndex(mesh.guid), PartsTreeTableModel.drawOrderColumnIndex)
    }

    @Test
    fun theDrawOrderDialogStepsTheSelectedMeshesDownFromItsStart() {
        val doc = newModel()
        command("CMD_ADD_BLANK_ART_MESH")
        command("CMD_ADD_BLANK_ART_MESH")
        val meshes = doc.modelSource.rootPart.children.filterIsInstance<CArtMeshSource>()
        selectInPartsPalette(doc, *meshes.toTypedArray())

        val dialog = clickItemForDialog("CMD_SHOW_MESH_DRAW_ORDER")
        // the hint shown once after the change
        clickForDialog(button(dialog, "OK")).let { hint -> onUi { hint.dispose() } }
        // Polls every 50 ms until the draw order dialog closes, so the orders are read only after
        // it has applied them.
        while (onUi { dialog.isShowing }) Thread.sleep(50)

        // Starting at 500 and stepping down by 10 through the selection gives 500 for the first
        // mesh and 490 for the second.
        assertEquals(listOf(500, 490), orders(meshes))
        assertEquals(listOf(500, 490), meshes.map { paletteOrder(it) })

        command("CMD_UNDO")
        // 1000 is the order the blank meshes start with, and one undo restores it for both.
        assertEquals(listOf(1000, 1000), orders(meshes))
    }
}
