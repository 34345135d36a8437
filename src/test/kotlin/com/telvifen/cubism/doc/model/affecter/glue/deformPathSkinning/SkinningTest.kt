package com.telvifen.cubism.doc.model.affecter.glue.deformPathSkinning

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathPointToArtMeshExtension
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.newModelWithMesh
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Skinning the selected art path onto the selected art mesh: each of its points is tied to a triangle of the mesh; undo unties them. */
class SkinningTest {

    @Test
    fun everyPointOfThePathIsTiedToTheMesh() {
        val (doc, mesh) = newModelWithMesh()
        val source = doc.modelSource
        // an art path along the outline of the mesh
        EditorFixture.command("CMD_CREATE_ART_PATH_INDIVISUALLY")
        val path = onUi { source.allArtPaths.single() }
        // Skinning takes both the path and the mesh from the selection.
        onUi { (doc.currentEditMode as CModelingEditMode_Main).selector.select(listOf(mesh, path)) }

        EditorFixture.click("CMD_APPLY_SKINNING")
        val bindings = path.findExtension<CArtPathPointToArtMeshExtension>()!!.artPathPointToPointInTriangle
        // Every control point of the path's first keyform is bound, and nothing else is.
        assertEquals(path.keyforms.first().positions.map { it.ctrlPtId }.toSet(), bindings.keys)
        // All the bindings point into the one mesh.
        assertEquals(setOf(mesh.guid), bindings.values.map { it.drawableGuid }.toSet())

        EditorFixture.command("CMD_UNDO")
        // Undo takes the whole extension away, not just its entries.
        assertNull(path.findExtension<CArtPathPointToArtMeshExtension>())
    }
}
