package com.telvifen.cubism.doc.model.extension.meshGenerator

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.MeshDocs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The auto mesh button: the selected art mesh gets a mesh made from its image's outline. */
class AutoMeshTest {

    @Test
    fun theMeshFollowsTheOpaquePartOfTheImageAndUndoBringsTheQuadBack() {
        val (_, mesh) = MeshDocs.withMesh()
        val quad = mesh.positions.copyOf()

        EditorFixture.command(ActionIds.autoMesh())
        EditorFixture.await { mesh.positions.size != quad.size }
        EditorFixture.onUi { }

        // the disc fills the middle half of the image, which the mesh covers on the canvas
        val xs = mesh.positions.filterIndexed { i, _ -> i % 2 == 0 }
        assertTrue(xs.size > 8, "points: ${xs.size}")
        assertTrue(xs.min() > 150f && xs.max() < 850f, "x from ${xs.min()} to ${xs.max()}")
        assertEquals(mesh.positions.size, mesh.keyforms.single().positions.size)

        EditorFixture.command("CMD_UNDO")
        assertEquals(quad.toList(), mesh.positions.toList())
    }
}
