/*
 * Tests two modeling commands, each applied to a freshly selected object and undone as a single
 * step. For a new warp deformer, the current keyform positions are first recorded as its original
 * shape with CMD_UPDATE_DEFORMER_SHAPE, then one coordinate is moved. Restore must bring back the
 * recorded list, and one undo must return to the moved one. For an art mesh, the resize dialog is
 * given 200 and its first button is pressed. The test waits for the positions to change, compares
 * them with fixed numbers, and checks that one undo brings back the originals.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.clickItemForDialog
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JButton
import javax.swing.JTextField

/**
 * Modeling > Restore Original Shape: the selected deformer gets the shape recorded for it back; Resize Art Mesh
 * with Scale scales the selected art meshes about their centres.
 */
class RestoreOriginalShapeTest {

    @Test
    fun theRecordedShapeComesBackAsOneStep() {
        val doc = EditorFixture.newModel()
        val source = doc.modelSource
        val editMode = doc.currentEditMode as CModelingEditMode_Main
        val form = onUi {
            // Creates a warp deformer under the root deformer with bounds GRectF(100, 100, 200,
            // 200) and takes the first element of the returned pair. The selection is then cleared
            // and set to just this warp, so the commands act on it alone.
            val warp = RotationDeformerFactory.createWarpDeformer(
                source.currentInstance!!, "Warp", null, 0, CDeformerGuid.rootGuid(), 1, 1, 1, 1, GRectF(100f, 100f, 200f, 200f)
            ).first
            source.updateModelInstances()
            editMode.selector.clearSelection()
            editMode.selector.addSelected(warp)
            warp.keyforms.single() as CWarpDeformerForm
        }
        val recorded = form.positions.toList()
        // The shape is recorded before the edit, so restoring must give back exactly this recorded
        // list and not the moved one.
        command("CMD_UPDATE_DEFORMER_SHAPE")
        onUi {
            // Moving a single coordinate to 50 is enough to tell the moved shape from the recorded
            // one.
            form.positions[0] = 50f
            source.updateModelInstances()
        }
        val moved = form.positions.toList()

        click("CMD_RESTORE_ORIGINAL_SHAPE")
        assertEquals(recorded, form.positions.toList())
        // A single undo returns to the moved positions, which shows that the restore was recorded
        // as one undo step.
        command("CMD_UNDO")
        assertEquals(moved, form.positions.toList())
    }

    @Test
    fun theSelectedMeshIsScaledAboutItsCentreByThePercentageGivenAsOneStep() {
        val (doc, mesh) = newModelWithMesh()
        onUi {
            doc.editMode_modeling.selector.clearSelection()
            doc.editMode_modeling.selector.addSelected(mesh)
        }
        val before = mesh.keyforms.single().positions.toList()

        // The dialog is answered with the percentage 200 typed into its only text field, and its
        // first button is pressed.
        clickItemForDialog("CMD_RESIZE_ART_MESH_WITH_SCALE")
        EditorFixture.answer { dialog ->
            EditorFixture.find<JTextField>(dialog).single().text = "200"
            EditorFixture.find<JButton>(dialog).first().doClick()
        }
        EditorFixture.await { mesh.keyforms.single().positions.toList() != before }
        // 200% about the centre doubles each point's distance from it. The expected square is
        // centred on (500, 1000), so the mesh must have spanned x 250..750 and y 500..1500. For
        // example, x 250 becomes 500 − 2·(500 − 250) = 0, and y 1500 becomes 1000 + 2·500 = 2000.
        assertEquals(listOf(0f, 0f, 1000f, 0f, 1000f, 2000f, 0f, 2000f), mesh.keyforms.single().positions.toList())
        command("CMD_UNDO")
        assertEquals(before, mesh.keyforms.single().positions.toList())
    }
}
