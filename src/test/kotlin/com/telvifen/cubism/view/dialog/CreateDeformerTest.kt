/*
 * Drives the deformer commands end to end through the editor. Each test builds a model with one
 * art mesh, sends a create command, presses OK in its dialog, and checks the model source before
 * and after undo. The fields capture the mesh's first keyform points before any deformer exists
 * and split them into x and y lists. The expected warp bounds and rotation origin are worked out
 * from those untouched canvas points. createWithDialog queues the command and waits for its dialog
 * off the UI thread, then clicks OK on the UI thread.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.roundToInt

/** Modeling > Create Warp / Rotation Deformer (and the automatic face warp) over the selected art mesh: OK in the dialog, then undo and redo. */
class CreateDeformerTest {

    /**
     * A new model per test instance; JUnit 5 creates one instance per test method by default, so
     * each test has its own document and mesh.
     */
    private val docAndMesh = newModelWithMesh()
    private val doc = docAndMesh.first
    private val mesh = docAndMesh.second
    private val source = doc.modelSource
    /**
     * copyOf keeps these reference values apart from the keyform, which the rotation test later
     * sees rewritten relative to the origin.
     */
    private val onCanvas = mesh.keyforms.first().positions.copyOf()
    /**
     * The positions are flat x,y pairs: even indices are x and odd ones are y, so [10, 20, 30, 40]
     * gives xs [10, 30] and ys [20, 40].
     */
    private val xs = onCanvas.filterIndexed { i, _ -> i % 2 == 0 }
    private val ys = onCanvas.filterIndexed { i, _ -> i % 2 == 1 }

    /** Sends [cmd], which opens the deformer dialog on the selection, and presses OK (of Apply, OK, Cancel). */
    private fun createWithDialog(cmd: String) {
        // The command is queued rather than awaited, so this thread is free to wait for the dialog
        // it opens.
        EditorFixture.commandLater(cmd)
        val dialog = EditorFixture.awaitDialog()
        // In the Apply, OK, Cancel row, index 1 of the last three push buttons is OK; a change in
        // button order would press a different button.
        onUi { pushButtons(dialog).takeLast(3)[1].doClick() }
        // The check runs right after the click, so pressing OK has to have closed the dialog by
        // then.
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun aWarpDeformerWrapsTheSelectedMeshAndUndoTakesItAway() {
        createWithDialog("CMD_CREATE_WARP_DEFORMER")

        // single() fails if the command made no deformer or more than one.
        val warp = onUi { source.allDeformers.single() } as CWarpDeformerSource
        // The new warp has a grid of 5 columns and 5 rows.
        assertEquals(listOf(5, 5), listOf(warp.col, warp.row))
        val grid = (warp.keyforms.single() as CWarpDeformerForm).positions
        // The first grid point is the top-left corner and the last is the bottom-right one, so the
        // warp spans exactly the mesh's bounding box.
        assertEquals(listOf(xs.min(), ys.min(), xs.max(), ys.max()), listOf(grid[0], grid[1], grid[grid.size - 2], grid[grid.size - 1]))
        // The mesh now targets the warp, and the warp itself sits under the root part.
        assertEquals(warp.guid, mesh.targetDeformerGuid)
        assertTrue(source.rootPart.children.contains(warp))

        // Undo removes the warp, leaves only the mesh under the root part, and points the mesh
        // back at the root deformer.
        EditorFixture.command("CMD_UNDO")
        assertTrue(source.allDeformers.isEmpty())
        assertEquals(listOf(mesh), source.rootPart.children)
        assertEquals(CDeformerGuid.root(), mesh.targetDeformerGuid)

        // Redo brings back the warp and the mesh's link to it.
        EditorFixture.command("CMD_REDO")
        assertEquals(listOf(warp), source.allDeformers)
        assertEquals(warp.guid, mesh.targetDeformerGuid)
    }

    @Test
    fun aRotationDeformerTurnsAboutTheMeshCentreAndUndoTakesItAway() {
        createWithDialog("CMD_CREATE_ROTATION_DEFORMER")

        val rotation = onUi { source.allDeformers.single() } as CRotationDeformerSource
        val form = rotation.keyforms.single() as CRotationDeformerForm
        // The origin is the centre of the mesh's bounding box: with xs running from 0 to 100, the
        // origin x is 50.
        assertEquals(listOf((xs.min() + xs.max()) / 2, (ys.min() + ys.max()) / 2), listOf(form.originX, form.originY))
        assertEquals(rotation.guid, mesh.targetDeformerGuid)
        // the mesh keeps its place: its points are now relative to the origin
        assertEquals(onCanvas[0] - form.originX, mesh.keyforms.first().positions[0])

        EditorFixture.command("CMD_UNDO")
        assertTrue(source.allDeformers.isEmpty())
        // Undo must restore the canvas points exactly; they are compared as lists because arrays
        // compare by identity.
        assertEquals(onCanvas.toList(), mesh.keyforms.first().positions.toList())
    }

    @Test
    fun aDeformerMadeOverAMeshUnderAnotherKeepsTheMeshOnTheCanvasAndUndoTakesItAway() {
        val warp = "CMD_CREATE_WARP_DEFORMER"
        val rotation = "CMD_CREATE_ROTATION_DEFORMER"
        val face = "CMD_AUTO_FACE_DEFORMER"
        // Each pair puts a second deformer over a mesh that already has one: warp in warp, warp in
        // rotation, rotation in warp, and the face warp in warp.
        for ((parent, child) in listOf(warp to warp, rotation to warp, warp to rotation, warp to face)) {
            // A fresh model per pair shadows the class fields, so one pair cannot affect the next.
            val (doc, mesh) = newModelWithMesh()
            createWithDialog(parent)
            // The points taken after the first deformer are what the second deformer must
            // preserve.
            val before = pointsOnCanvas(mesh)
            // the face tool makes its warp, then opens the dialog that keys it
            if (child == face) EditorFixture.clickItemForDialog(face).let { onUi { it.dispose() } } else createWithDialog(child)
            assertEquals(2, doc.modelSource.allDeformers.size)
            // Whole pixels are compared, so float drift from re-expressing the points in the new
            // deformer's space does not fail the check.
            assertEquals(before, pointsOnCanvas(mesh), "$child under $parent")
            // Undo removes only the second deformer, and the mesh must still sit where it did.
            EditorFixture.command("CMD_UNDO")
            assertEquals(1, doc.modelSource.allDeformers.size)
            assertEquals(before, pointsOnCanvas(mesh))
        }
    }

    /** The points of [mesh] on the canvas (whole pixels), the model updated as the canvas does before it paints. */
    private fun pointsOnCanvas(mesh: CArtMeshSource) = onUi {
        // The model is updated first, so the positions read reflect the latest source changes.
        val view = EditorFixture.appCtrl.currentViewContext as CEViewContext_ModelingView
        ModelUpdater.updateModel(view, view.model)
        // Each point is rounded, so (12.6, 40.2) becomes [13, 40]; the !! fails if the view's
        // model has no object for the mesh.
        view.model.getObject(mesh.guid)!!.allPointRefEx.map { it.getPosOnCanvas().let { p -> listOf(p.x.roundToInt(), p.y.roundToInt()) } }
    }
}
