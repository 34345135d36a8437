package com.telvifen.cubism.view.palette.inspector

import com.telvifen.cubism.EditorFixture.awaitDialog
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.newModel
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.openDialogs
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.view.palette.PaletteTestSupport.mainFrame
import com.telvifen.cubism.view.palette.PaletteTestSupport.dialogOf
import com.telvifen.cubism.view.palette.PaletteTestSupport.pressLater
import com.telvifen.cubism.view.palette.PaletteTestSupport.select
import com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeTableModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 35: the draw order of the selected art meshes. */
class DrawOrderTest {

    private fun orders(meshes: List<CArtMeshSource>) = meshes.map { m -> m.keyforms.map { it.drawOrder }.distinct().single() }

    /** The draw order the parts palette shows on the row of [mesh]. */
    private fun paletteOrder(mesh: CArtMeshSource): Any? = onUi {
        val palette = mainFrame.paletteCtrl_parts.viewCtrl().getView()
        palette.treeTable.jTable.getValueAt(palette.findRowIndex(mesh.guid), PartsTreeTableModel.drawOrderColumnIndex)
    }

    @Test
    fun theDrawOrderDialogStepsTheSelectedMeshesDownFromItsStart() {
        val doc = newModel()
        command("CMD_ADD_BLANK_ART_MESH")
        command("CMD_ADD_BLANK_ART_MESH")
        val meshes = doc.modelSource.rootPart.children.filterIsInstance<CArtMeshSource>()
        select(doc, *meshes.toTypedArray())

        val dialog = dialogOf("CMD_SHOW_MESH_DRAW_ORDER")
        val before = openDialogs().toSet()
        pressLater(dialog, "OK")
        // the hint shown once after the change
        awaitDialog { it !in before }.let { hint -> onUi { hint.dispose() } }
        while (onUi { dialog.isShowing }) Thread.sleep(50)

        assertEquals(listOf(500, 490), orders(meshes))
        assertEquals(listOf(500, 490), meshes.map { paletteOrder(it) })

        command("CMD_UNDO")
        assertEquals(listOf(1000, 1000), orders(meshes))
    }
}
