package com.telvifen.cubism.doc.model.deformer.autoYure

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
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
        // Canvas positions rounded to whole pixels, so the comparisons after the change can be
        // exact.
        val before = onCanvas(mesh)

        val dialog = EditorFixture.clickItemForDialog("CMD_AUTO_YURE")
        // The first button accepts the dialog.
        onUi { pushButtons(dialog).first().doClick() }

        val sway = onUi { source.allDeformers.single() } as CWarpDeformerSource
        val parameter = source.allParameters.single()
        assertEquals(sway.guid, mesh.targetDeformerGuid)
        // the mesh stays where it was on the canvas, its points now in the warp's space
        assertEquals(before, onCanvas(mesh))
        // The new parameter is keyed at -1, 0 and 1.
        assertEquals(listOf(-1f, 0f, 1f), sway.keyformGridSource.findKeyformBinding(parameter.guid)!!.keys.toList())
        // at the ends the top row of the grid moves sideways and the bottom row stays
        val forms = sway.keyformGridSource.keyformsOnGrid.associate { it.accessKey.keyOf(parameter.guid)!!.value to sway.findKeyForm(it.keyformKey) as CWarpDeformerForm }
        val rest = forms.getValue(0f).positions
        val left = forms.getValue(-1f).positions
        // positions[0] is the x of the first grid point, in the top row.
        assertTrue(left[0] < rest[0])
        // positions[size - 2] is the x of the last grid point, in the bottom row.
        assertEquals(rest[rest.size - 2], left[left.size - 2])

        EditorFixture.command("CMD_UNDO")
        assertTrue(source.allDeformers.isEmpty())
        assertTrue(source.allParameters.isEmpty())
    }

    @Test
    fun aMeshUnderAWarpOrARotationDeformerStaysOnTheCanvasAndSways() {
        for (cmd in listOf("CMD_CREATE_WARP_DEFORMER", "CMD_CREATE_ROTATION_DEFORMER")) {
            val (doc, mesh) = newModelWithMesh()
            EditorFixture.commandLater(cmd)
            onUi { pushButtons(EditorFixture.awaitDialog()).takeLast(3)[1].doClick() }
            val before = onCanvas(mesh)

            val dialog = EditorFixture.clickItemForDialog("CMD_AUTO_YURE")
            onUi { pushButtons(dialog).first().doClick() }
            assertEquals(before, onCanvas(mesh), cmd)
            // at 1 the top moves right by 20% of the width (500), the bottom stays
            onUi { doc.modelSource.currentInstance!!.parameterSet[doc.modelSource.allParameters.single().guid]!!.value = 1f }
            // 20% of the 500 width is 100: the top points go from 250 and 750 to 350 and 850, and
            // the bottom ones stay at y 1500.
            assertEquals(listOf(listOf(350, 500), listOf(850, 500), listOf(750, 1500), listOf(250, 1500)), onCanvas(mesh), cmd)

            EditorFixture.command("CMD_UNDO")
            // Undo removes only the sway; the deformer made by cmd stays, and the mesh is back
            // where it was.
            assertEquals(1, doc.modelSource.allDeformers.size)
            assertEquals(before, onCanvas(mesh), cmd)
        }
    }

    /** The points of [mesh] on the canvas, the model updated as the canvas does before it paints. */
    private fun onCanvas(mesh: CArtMeshSource) = onUi {
        val view = EditorFixture.appCtrl.currentViewContext as CEViewContext_ModelingView
        // The model is updated first, else the positions read would be those of the last paint.
        ModelUpdater.updateModel(view, view.model)
        view.model.getObject(mesh.guid)!!.allPointRefEx.map { it.getPosOnCanvas().let { p -> listOf(p.x.roundToInt(), p.y.roundToInt()) } }
    }
}
