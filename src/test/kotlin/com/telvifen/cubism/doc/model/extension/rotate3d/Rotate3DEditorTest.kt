/*
 * Drives the 3D rotation editor on a fresh model with one mesh and two angle parameters. The
 * editor is opened by command and its extension is checked for the mapped angles. Apply and the
 * confirmation are pressed, and the keyform grid is read back by angle pair. One undo is then
 * checked to remove the result.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

/**
 * The 3D rotation editor on the selected mesh: it takes a 3D rotation mapped to the head's angle
 * parameters, and Apply (confirmed, as the mesh has no keys yet) makes its keyforms, undone as one.
 */
class Rotate3DEditorTest {

    @Test
    fun applyMakesTheTurnedKeyformsOnBothAnglesAndUndoTakesThemAway() {
        val (doc, mesh) = newModelWithMesh()
        val (angleX, angleY) = addAngleParameters(doc, "ParamAngleX", "ParamAngleY")
        val flat = mesh.keyforms.single().positions.toList()

        EditorFixture.click("CMD_ROTATE3D_EDITOR")
        val editor = EditorFixture.awaitDialog()
        val extension = mesh.findExtension<CRotate3DExtension>()!!
        assertEquals(listOf(angleX.guid, angleY.guid), listOf(extension.mappedParameterGuid0, extension.mappedParameterGuid1))

        // Queued without waiting, because the click opens the confirmation dialog that is awaited
        // on the next line.
        SwingUtilities.invokeLater { pushButtons(editor).last().doClick() }
        val confirm = EditorFixture.awaitDialog { it !== editor }
        onUi { pushButtons(confirm).first().doClick() }
        onUi { }
        // Each angle gets the keys -30, 0 and 30, so the grid holds 3 x 3 = 9 keyforms.
        assertEquals(listOf(listOf(-30f, 0f, 30f), listOf(-30f, 0f, 30f)), mesh.keyformGridSource.keyformBindings.map { it.keys.toList() })
        assertEquals(9, mesh.keyforms.size)
        // Maps each grid cell's (ParamAngleX, ParamAngleY) key values to the positions of the
        // keyform that cell points at, found by guid.
        val forms = mesh.keyformGridSource.keyformsOnGrid.associate { onGrid ->
            onGrid.accessKey.let { it.keyOf(angleX.guid)!!.value to it.keyOf(angleY.guid)!!.value } to mesh.keyforms.first { it.guid == onGrid.keyformKey }.positions.toList()
        }
        // The centre cell (0, 0) keeps the flat shape, and a turned cell such as (30, 0) differs
        // from it.
        assertEquals(flat, forms.getValue(0f to 0f))
        assertNotEquals(flat, forms.getValue(30f to 0f))

        EditorFixture.command("CMD_UNDO")
        // One undo removes all nine keyforms and leaves the single flat one.
        assertEquals(listOf(flat), mesh.keyforms.map { it.positions.toList() })
        onUi { editor.dispose() }
    }
}
