package com.telvifen.cubism.view.palette.deformer

import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.view.palette.PaletteTestSupport.components
import com.telvifen.cubism.view.palette.PaletteTestSupport.dialogOf
import com.telvifen.cubism.view.palette.PaletteTestSupport.mainFrame
import com.telvifen.cubism.view.palette.PaletteTestSupport.mode
import com.telvifen.cubism.view.palette.PaletteTestSupport.newModelWithMesh
import com.telvifen.ui.treeTable.TreeTableModelBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.AbstractButton
import javax.swing.JToggleButton

/** The deformer palette shows the deformers with what is on them, and a row selects its object. */
class DeformerPaletteTest {

    private val session get() = mainFrame.paletteCtrl_deformer.getPalette()

    private fun rowNames(): List<String> = onUi {
        val table = session.treeView().jTable
        (0 until table.rowCount).map { table.getValueAt(it, TreeTableModelBase.NAME_COLUMN).toString() }
    }

    @Test
    fun aNewWarpDeformerShowsWithItsMeshAndItsRowSelectsIt() {
        val (doc, mesh) = newModelWithMesh()
        val dialog = dialogOf("CMD_CREATE_WARP_DEFORMER")
        // Apply, OK, Cancel
        onUi { components(dialog, AbstractButton::class.java).filter { it !is JToggleButton }.takeLast(3)[1].doClick() }
        val warp = onUi { doc.modelSource.allDeformers.single() } as CWarpDeformerSource

        onUi { mainFrame.paletteCtrl_deformer.expandByObjectGuid(listOf(mesh.guid)) }
        val names = rowNames()
        assertEquals(listOf(warp.nameOrIdString, mesh.nameOrIdString), names.filter { it != "Root Part" })
        assertEquals(names.indexOf(warp.nameOrIdString) + 1, names.indexOf(mesh.nameOrIdString))

        onUi {
            val table = session.treeView().jTable
            table.setRowSelectionInterval(names.indexOf(warp.nameOrIdString), names.indexOf(warp.nameOrIdString))
        }
        assertEquals(listOf(warp), onUi { mode(doc).selector.selectedObjects })
    }
}
