package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.MeshDocs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Art paths made along the outline of the selected art mesh, as one undo step. */
class ArtPathFromArtMeshTest {

    @Test
    fun anArtPathFollowsTheOutlineOfTheSelectedMesh() {
        val (doc, mesh) = MeshDocs.withMesh()
        val xs = mesh.positions.filterIndexed { i, _ -> i % 2 == 0 }
        val ys = mesh.positions.filterIndexed { i, _ -> i % 2 == 1 }

        EditorFixture.click("CMD_CREATE_ART_PATH_INDIVISUALLY")
        val path = doc.modelSource.allArtPaths.single()
        val points = (path.keyforms.first() as CArtPathForm).positions.map { it.curvePointPosition.point.let { p -> p.x to p.y } }
        assertTrue(points.size >= 4, "points: $points")
        // the points lie on the mesh's rectangle
        for ((x, y) in points) {
            assertTrue(x in xs.min() - 1f..xs.max() + 1f && y in ys.min() - 1f..ys.max() + 1f, "$x, $y")
        }

        EditorFixture.command("CMD_UNDO")
        assertEquals(0, doc.modelSource.allArtPaths.size)
    }
}
