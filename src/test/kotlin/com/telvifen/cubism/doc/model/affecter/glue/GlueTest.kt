/*
 * Runs glue creation through editor commands. A blank art mesh is added next to the fixture's
 * mesh, both meshes are selected in the main edit mode, and the glue command is clicked. The glue
 * must name both meshes, hold one pair per vertex, and sit under the root part. Undo must remove
 * it and redo must bring back the same object.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.newModelWithMesh
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Glue on two selected art meshes: their points at the same place are joined; undo and redo take it away and back. */
class GlueTest {

    @Test
    fun twoMeshesOverTheSamePlaceAreJoinedAtEveryPoint() {
        val (doc, first) = newModelWithMesh()
        val source = doc.modelSource
        EditorFixture.command("CMD_ADD_BLANK_ART_MESH")
        // The new mesh is found as the only one that is not the first.
        val second = onUi { source.allArtMeshes.single { it !== first } }
        onUi { (doc.currentEditMode as CModelingEditMode_Main).selector.select(listOf(first, second)) }

        EditorFixture.click("CMD_CREATE_GLUE")
        val glue = source.allGlues.single()
        assertEquals(setOf(first.guid, second.guid), setOf(glue.targetArtMeshA_guid, glue.targetArtMeshB_guid))
        // Positions are x, y pairs, so size / 2 is the vertex count: 8 floats give 4 pairs.
        assertEquals(first.positions.size / 2, glue.bindPairCount)
        assertTrue(source.rootPart.children.contains(glue))

        EditorFixture.command("CMD_UNDO")
        assertTrue(source.allGlues.isEmpty())
        // After undo the root part holds only the two meshes.
        assertEquals(setOf(first, second), source.rootPart.children.toSet())
        EditorFixture.command("CMD_REDO")
        assertEquals(listOf(glue), source.allGlues)
    }
}
