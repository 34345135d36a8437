/*
 * Checks the deformer palette's tree table after a warp is created over a new mesh. The warp's row
 * sits directly above its mesh's row, and selecting the warp's row makes the warp the edit mode's
 * selection.
 */
package com.telvifen.cubism.view.palette.deformer

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.commandForDialog
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.ui.treeTable.TreeTableModelBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The deformer palette shows the deformers with what is on them, and a row selects its object. */
class DeformerPaletteTest {

    /**
     * Because this is a getter, each read fetches the palette again from the app controller
     * instead of keeping one from construction.
     */
    private val session get() = appCtrl.mainFrameCtrl.paletteCtrl_deformer.getPalette()

    private fun rowNames(): List<String> = onUi {
        val table = session.treeView().jTable
        (0 until table.rowCount).map { table.getValueAt(it, TreeTableModelBase.NAME_COLUMN).toString() }
    }

    @Test
    fun aNewWarpDeformerShowsWithItsMeshAndItsRowSelectsIt() {
        val (doc, mesh) = newModelWithMesh()
        val dialog = commandForDialog("CMD_CREATE_WARP_DEFORMER")
        // Apply, OK, Cancel
        onUi { pushButtons(dialog).takeLast(3)[1].doClick() }
        val warp = onUi { doc.modelSource.allDeformers.single() } as CWarpDeformerSource

        // Expanding by the mesh's guid opens the tree down to the mesh, so its row is in the
        // table.
        onUi { appCtrl.mainFrameCtrl.paletteCtrl_deformer.expandByObjectGuid(listOf(mesh.guid)) }
        val names = rowNames()
        // Apart from the root part, exactly the warp and then the mesh show, in that order.
        assertEquals(listOf(warp.nameOrIdString, mesh.nameOrIdString), names.filter { it != "Root Part" })
        // The mesh's row follows right after the warp's, as its child.
        assertEquals(names.indexOf(warp.nameOrIdString) + 1, names.indexOf(mesh.nameOrIdString))

        onUi {
            val table = session.treeView().jTable
            // An interval from a row to itself selects just the warp's row.
            table.setRowSelectionInterval(names.indexOf(warp.nameOrIdString), names.indexOf(warp.nameOrIdString))
        }
        assertEquals(listOf(warp), onUi { (doc.currentEditMode as CModelingEditMode_Main).selector.selectedObjects })
    }
}
