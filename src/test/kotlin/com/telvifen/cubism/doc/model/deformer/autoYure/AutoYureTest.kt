package com.telvifen.cubism.doc.model.deformer.autoYure

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.roundToInt

/** Modeling > automatic sway on the selected mesh: a warp deformer holding it where it was, that bends on a new sway parameter, undone as one. */
class AutoYureTest {

    @Test
    fun theSelectedMeshSwaysOnANewParameterAndUndoTakesBothAway() {
        val (doc, mesh) = newModelWithMesh()
        val source = doc.modelSource
        fun onCanvas() = onUi { doc.editMode_modeling.currentModel!!.getObject(mesh.guid)!!.allPointRefEx.map { it.getPosOnCanvas().let { p -> listOf(p.x.roundToInt(), p.y.roundToInt()) } } }
        val before = onCanvas()

        val dialog = EditorFixture.clickItemForDialog("CMD_AUTO_YURE")
        onUi { pushButtons(dialog).first().doClick() }

        val sway = onUi { source.allDeformers.single() } as CWarpDeformerSource
        val parameter = source.allParameters.single()
        assertEquals(sway.guid, mesh.targetDeformerGuid)
        // the mesh stays where it was on the canvas, its points now in the warp's space
        assertEquals(before, onCanvas())
        assertEquals(listOf(-1f, 0f, 1f), sway.keyformGridSource.findKeyformBinding(parameter.guid)!!.keys.toList())
        // at the ends the top row of the grid moves sideways and the bottom row stays
        val forms = sway.keyformGridSource.keyformsOnGrid.associate { it.accessKey.keyOf(parameter.guid)!!.value to sway.findKeyForm(it.keyformKey) as CWarpDeformerForm }
        val rest = forms.getValue(0f).positions
        val left = forms.getValue(-1f).positions
        assertTrue(left[0] < rest[0])
        assertEquals(rest[rest.size - 2], left[left.size - 2])

        EditorFixture.command("CMD_UNDO")
        assertTrue(source.allDeformers.isEmpty())
        assertTrue(source.allParameters.isEmpty())
    }
}
