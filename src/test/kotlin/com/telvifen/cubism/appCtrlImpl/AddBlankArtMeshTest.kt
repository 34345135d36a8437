/*
 * Drives Modeling > Add Blank Art Mesh on a new model and checks the one mesh it adds: its place
 * under the root part, its corner positions, its system image and its selection. Undo must empty
 * both the drawable list and the root part, and redo must bring back a mesh equal to the one
 * undone.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.type.CModelImageGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Modeling > Add Blank Art Mesh, and its undo. */
class AddBlankArtMeshTest {

    @Test
    fun aBlankMeshCoversTheMiddleOfTheCanvasAndUndoTakesItOutOfTheModel() {
        val doc = EditorFixture.newModel()
        val source = doc.modelSource
        click("CMD_ADD_BLANK_ART_MESH")

        val mesh = source.allArtMeshes.single()
        assertEquals(listOf(mesh), source.rootPart.children)
        // The eight floats are four x,y corners: (250,500), (750,500), (750,1500), (250,1500). On
        // the 1000 x 2000 canvas that is the middle half in each direction.
        assertEquals(listOf(250f, 500f, 750f, 500f, 750f, 1500f, 250f, 1500f), mesh.keyforms.single().positions.toList())
        assertEquals(CModelImageGuid.systemGuid(), mesh.textureInputExtension?.modelImageInput?.modelImageGuid)
        assertEquals(listOf(mesh), (doc.currentEditMode as CModelingEditMode_Main).selector.selectedObjects)

        command("CMD_UNDO")
        assertTrue(source.allDrawables.isEmpty())
        assertTrue(source.rootPart.children.isEmpty())

        command("CMD_REDO")
        assertEquals(listOf(mesh), source.allArtMeshes)
        assertEquals(listOf(mesh), source.rootPart.children)
    }
}
