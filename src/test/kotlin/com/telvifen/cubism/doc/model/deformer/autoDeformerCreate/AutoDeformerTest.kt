package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Modeling > automatic deformers. Without the classifier's model file (data/AI is not shipped) every
 * art mesh counts as background: the face part warps are still built, and nothing is put under them.
 */
class AutoDeformerTest {

    @Test
    fun withoutTheClassifierTheFaceWarpsAreBuiltEmptyAsOneUndoableEdit() {
        val (doc, mesh) = newModelWithMesh()
        val source = doc.modelSource

        EditorFixture.click("CMD_AUTO_DEFORMER")
        // a warp per face part, and position and angle warps for each brow
        assertEquals(AutoDeformerPart.values().size + 4, source.allDeformers.size)
        assertTrue(source.allDeformers.all { it is CWarpDeformerSource && it.parent == source.rootPart })
        assertEquals(CDeformerGuid.root(), mesh.targetDeformerGuid)

        EditorFixture.command("CMD_UNDO")
        assertTrue(source.allDeformers.isEmpty())
        assertEquals(listOf(mesh), source.rootPart.children)
    }
}
