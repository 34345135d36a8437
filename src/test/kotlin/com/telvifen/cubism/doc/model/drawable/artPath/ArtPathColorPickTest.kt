/*
 * Makes a half-transparent blue 8×8 picture into a model with one art mesh, draws an art path
 * along that mesh, and selects both. It then runs the colour pick and the alpha pick and checks
 * that every point of the path took pure blue and an opacity of 128/255. One undo brings each
 * point's opacity back to 1.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.image.BufferedImage

/** The colour and opacity of an art path's points taken from the art mesh picture under them. */
class ArtPathColorPickTest {

    @Test
    fun thePointsOfTheSelectedPathTakeTheColourAndAlphaOfTheSelectedMesh() {
        val blue = BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB).apply {
            // Alpha 128 of 255 gives the expected opacity of 128 / 255f, about 0.502. Blue 255
            // becomes a colour component of 1f.
            createGraphics().run { color = Color(0, 0, 255, 128); fillRect(0, 0, 8, 8); dispose() }
        }
        val (doc, mesh) = MeshDocs.withMesh(blue)
        EditorFixture.command("CMD_CREATE_ART_PATH_INDIVISUALLY")
        val path = doc.modelSource.allArtPaths.single()
        // The selection is cleared first, so only the new path and the mesh take part in the
        // picks.
        onUi { doc.editMode_modeling.selector.run { clearSelection(); addSelected(path); addSelected(mesh) } }

        EditorFixture.click("CMD_PICK_ART_MESH_COLOR_FOR_ART_PATH")
        EditorFixture.click("CMD_PICK_ART_MESH_ALPHA_FOR_ART_PATH")
        val points = (path.keyforms.first() as CArtPathForm).positions
        assertEquals(List(points.size) { listOf(0f, 0f, 1f) }, points.map { listOf(it.color.r, it.color.g, it.color.b) })
        assertEquals(List(points.size) { 128 / 255f }, points.map { it.opacity })

        EditorFixture.command("CMD_UNDO")
        // The colour is not checked after this undo, only the opacity.
        assertEquals(List(points.size) { 1f }, (path.keyforms.first() as CArtPathForm).positions.map { it.opacity })
    }
}
