package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.model.interpolator.KeyformBindingSource
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JOptionPane

/** Modeling > Validate deformers: what is wrong with the deformers of the model, listed in a dialog. */
class DeformerValidatorTest {

    @Test
    fun theProblemsOfTheDeformersAreListedAndASoundModelIsSaidToBeSo() {
        val (doc, mesh) = newModelWithMesh()
        // a warp over the whole canvas, with the mesh under it
        val warp = onUi {
            val source = doc.modelSource
            val model = source.currentInstance!!
            // The rectangle covers the whole canvas, so the mesh starts inside the warp's grid.
            val rect = GRectF(0f, 0f, source.canvas.pixelWidth.toFloat(), source.canvas.pixelHeight.toFloat())
            val (warp, _) = RotationDeformerFactory.createWarpDeformer(model, "Warp", null, -1, CDeformerGuid.root(), 2, 2, 1, 1, rect)
            DeformerCommands.moveUnder(model, mesh, warp.guid, null)
            // The instances are refreshed so that the validator sees the mesh under the warp.
            source.updateModelInstances()
            warp
        }
        assertEquals("No problem was found in the deformers.", validate())

        // the mesh pushed out of the warp's grid, a parameter bound to the warp without keyforms
        // for its keys, and a second warp whose target deformer is gone
        val (angle) = addAngleParameters(doc, "ParamAngleX")
        // A second warp; its target is replaced below by a new guid that belongs to no deformer.
        val orphan = selectedWarp(doc)
        onUi {
            // In the warp's own space 1.5 lies beyond its grid, which gives the "outside its
            // parent" line.
            mesh.keyforms.single().positions[0] = 1.5f
            // The keys -30 and 30 make two keys, while the warp keeps its single keyform.
            warp.keyformGridSource.keyformBindings.add(KeyformBindingSource(warp.keyformGridSource, angle.guid, listOf(-30f, 30f)))
            orphan.targetDeformerGuid = CDeformerGuid()
        }
        // The order of the lines is checked as well as their text.
        assertEquals(listOf(
            "${orphan.nameOrIdString}: its target deformer is not in the model",
            "${mesh.nameOrIdString}: outside its parent ${warp.nameOrIdString}",
            "${warp.nameOrIdString}: 1 keyforms for 2 keys of its parameters",
        ).joinToString("\n"), validate())
    }

    /** Clicks Modeling > Validate deformers and returns the text of the dialog it shows, closing it. */
    private fun validate(): String {
        val dialog = EditorFixture.clickItemForDialog("CMD_VALIDATE_DEFORMERS")
        val text = onUi { EditorFixture.find<JOptionPane>(dialog).single().message.toString() }
        // Pressed and awaited, so the next call does not find this dialog still open.
        EditorFixture.pressOk(dialog)
        EditorFixture.awaitClosed(dialog)
        return text
    }
}
