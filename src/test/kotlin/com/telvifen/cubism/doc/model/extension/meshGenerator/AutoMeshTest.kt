package com.telvifen.cubism.doc.model.extension.meshGenerator

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.doc.model.extension.meshGenerator.ui.AutoMeshGenerate_DialogType
import java.awt.Color
import java.awt.image.BufferedImage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JSpinner

/** The auto mesh button: its dialog shows the settings of the selected art mesh, and a change gives the mesh the image's outline. */
class AutoMeshTest {

    @Test
    fun theMeshFollowsTheOpaquePartOfTheImageAndUndoBringsTheQuadBack() {
        val (doc, mesh) = MeshDocs.withMesh()
        // This is a copy, so later changes to the mesh positions leave it as it was.
        val quad = mesh.positions.copyOf()

        EditorFixture.onUi { EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.toolBtnAutoMesh.doClick() }
        val dialog = EditorFixture.awaitDialog()
        // the alpha taken as opaque, the first setting
        EditorFixture.onUi { EditorFixture.find<JSpinner>(dialog).first().value = 1 }
        // The new mesh comes later, so the test waits until the number of positions changes.
        EditorFixture.await { mesh.positions.size != quad.size }
        // closed as Esc closes it
        EditorFixture.onUi { AutoMeshGenerate_DialogType.closeDialog() }

        // the disc fills the middle half of the image, which the mesh covers on the canvas
        val xs = mesh.positions.filterIndexed { i, _ -> i % 2 == 0 }
        assertTrue(xs.size > 8, "points: ${xs.size}")
        // The image spans x 0 to 1000 on the canvas, so its middle half is 250 to 750. The bounds
        // leave a margin of 100.
        assertTrue(xs.min() > 150f && xs.max() < 850f, "x from ${xs.min()} to ${xs.max()}")
        // The keyform has as many values as the new mesh.
        assertEquals(mesh.positions.size, mesh.keyforms.single().positions.size)

        EditorFixture.command("CMD_UNDO")
        assertEquals(quad.toList(), mesh.positions.toList())
        // the mesh edit opens on the quad too
        assertEquals(quad.size / 2, MeshDocs.editMesh(doc).points.size)
        // Unbinding ends the mesh edit opened above.
        EditorFixture.command(ActionIds.unbindIt())
    }

    @Test
    fun aRectangleSmallerThanThePointSpacingGetsAMeshToo() {
        // a 48 x 16 bar in a 64 px image, across the middle of the canvas (x 125 to 875, y 375 to 625)
        val bar = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).apply {
            // One image pixel is 1000 / 64 = 15.625 canvas units. The bar's x 8 to 56 maps to 125
            // to 875, and its y 24 to 40 maps to 375 to 625.
            createGraphics().run { color = Color.RED; fillRect(8, 24, 48, 16); dispose() }
        }
        val (_, mesh) = MeshDocs.withMesh(bar)
        val quad = mesh.positions.size

        EditorFixture.command(ActionIds.autoMesh())
        EditorFixture.await { mesh.positions.size != quad }
        // An empty UI round lets the mesh update finish before it is read.
        EditorFixture.onUi { }

        val xs = mesh.positions.filterIndexed { i, _ -> i % 2 == 0 }
        val ys = mesh.positions.filterIndexed { i, _ -> i % 2 == 1 }
        assertTrue(xs.size > 8, "points: ${xs.size}")
        // The x values run past 150 and 850. The y ranges 250–400 and 600–750 hold the bar's edges
        // at 375 and 625, with margin.
        assertTrue(xs.min() < 150f && xs.max() > 850f && ys.min() in 250f..400f && ys.max() in 600f..750f,
            "x from ${xs.min()} to ${xs.max()}, y from ${ys.min()} to ${ys.max()}")
    }
}
