package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.view.check.ViewStateGate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Modeling > Scale Model: the whole model scaled by a percentage, as one step. */
class ScaleModelTest {

    @Test
    fun theModelIsScaledAboutTheCanvasOriginAndUndoTakesItBack() {
        val (doc, mesh) = newModelWithMesh()
        val source = doc.modelSource
        val form = mesh.keyforms.single()
        // A copy of the positions, so later checks compare against the state before the command.
        val before = form.positions.toList()

        // without a licence the command is gated: it asks nothing and changes nothing
        assertTrue(ViewStateGate.isBlocked())
        click("CMD_SCALE_MODEL")
        assertTrue(EditorFixture.openDialogs().isEmpty())
        assertEquals(before, form.positions.toList())

        // what the command does with 50 % once the gate is passed
        val editMode = doc.currentEditMode as CModelingEditMode_Main
        // Calls the handler directly, past the gate; 0.5f is the 50 % the dialog would ask for.
        onUi { source.handler.resizeDocument(EditorFixture.appCtrl.completePack, editMode, source.currentInstance!!, 0.5f) }
        // Scaling about the canvas origin halves every coordinate: a point at (200, 100) lands on
        // (100, 50).
        assertEquals(before.map { it * 0.5f }, form.positions.toList())
        // The scale is applied to the positions directly, with no deformer added to carry it.
        assertTrue(source.allDeformers.isEmpty())

        command("CMD_UNDO")
        assertEquals(before, form.positions.toList())
        assertTrue(source.allDeformers.isEmpty())
    }
}
