/*
 * Each test starts from a new model with one mesh and records that mesh's canvas positions.
 * selectedWarp then moves the mesh under a new, selected warp. The field order matters, because
 * onCanvas must be read before the mesh's positions become local to the warp. Deleting the warp
 * alone leaves the mesh at the root in the same canvas place, and deleting it with its children
 * removes the mesh too. Undo restores both cases.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Deleting the selected deformer from the canvas (Delete, or the command that takes what it moves along). */
class DeleteDeformerTest {

    private val docAndMesh = newModelWithMesh()
    private val doc = docAndMesh.first
    private val mesh = docAndMesh.second
    private val source = doc.modelSource
    /**
     * Read before selectedWarp rewrites the positions in the warp's local space.
     */
    private val onCanvas = mesh.keyforms.first().positions.toList()

    private val warp = selectedWarp(doc, mesh)

    @Test
    fun deletingAWarpLeavesItsMeshInPlaceAndUndoPutsItBack() {
        // The mesh's local values under the warp, which undo must restore exactly.
        val local = mesh.keyforms.first().positions.toList()
        EditorFixture.command("CMD_DELETE")
        assertTrue(source.allDeformers.isEmpty())
        assertEquals(listOf(mesh), source.rootPart.children)
        // CDeformerGuid.root() marks the mesh as under no deformer.
        assertEquals(CDeformerGuid.root(), mesh.targetDeformerGuid)
        // Converted back from warp space, the positions match the recorded canvas ones within
        // 0.01.
        onCanvas.zip(mesh.keyforms.first().positions.toList()).forEach { (a, b) -> assertEquals(a, b, 0.01f) }

        EditorFixture.command("CMD_UNDO")
        assertEquals(listOf(warp), source.allDeformers)
        assertEquals(warp.guid, mesh.targetDeformerGuid)
        assertEquals(local, mesh.keyforms.first().positions.toList())
    }

    @Test
    fun deletingWithChildrenTakesTheMeshAlong() {
        EditorFixture.chooseInCanvasMenu("CMD_DELETE_DEFORMER_AND_CHILDREN")
        assertTrue(source.allDeformers.isEmpty())
        assertTrue(source.allArtMeshes.isEmpty())

        EditorFixture.command("CMD_UNDO")
        assertEquals(listOf(mesh), source.allArtMeshes)
        assertEquals(warp.guid, mesh.targetDeformerGuid)
    }
}

/** A 2 x 2 warp deformer over (0, 0)-(400, 400) with [children] under it, selected. */
internal fun selectedWarp(doc: CModelingDocument, vararg children: ACParameterControllableSource): CWarpDeformerSource = onUi {
    val source = doc.modelSource
    val model = source.currentInstance!!
    // Creates the 2 x 2 warp named Warp under the root deformer, spanning 0 to 400 on both axes.
    val (warp, _) = RotationDeformerFactory.createWarpDeformer(model, "Warp", null, -1, CDeformerGuid.root(), 2, 2, 1, 1, GRectF(0f, 0f, 400f, 400f))
    // Each child is moved under the warp before updateModelInstances runs.
    for (child in children) DeformerCommands.moveUnder(model, child, warp.guid, null)
    source.updateModelInstances()
    (doc.currentEditMode as CModelingEditMode_Main).selector.select(listOf(warp))
    // The warp is the onUi block's value and so the function's result.
    warp
}
