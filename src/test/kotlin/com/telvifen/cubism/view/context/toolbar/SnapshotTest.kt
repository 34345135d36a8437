package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color

/** The snapshot of the modeling view: taken from the model as drawn, shown over the canvas on request. */
class SnapshotTest {

    @Test
    fun theSnapshotKeepsShowingTheModelAsItWasUntilItIsHidden() {
        // red with a blue band at the top
        val doc = CanvasPictures.openModel(400, 300, Layer("top", 0, 0, 400, 60, Color.BLUE), Layer("bg", 0, 0, 400, 300, Color.RED))
        val view = onUi { appCtrl.completePack.currentViewContext } as CEViewContext_ModelingView
        CanvasPictures.canvasPixels()
        val inside = CanvasPictures.onCanvas(350f, 250f, view)
        val top = CanvasPictures.onCanvas(350f, 30f, view)
        fun shown() = CanvasPictures.canvasPixels(inside.x to inside.y).single()

        // The snapshot is taken while the model is shown.
        CanvasPictures.clickToolbarButton("btnScreenShot")
        // with the model hidden the snapshot still shows it, the right way up
        CanvasPictures.clickToolbarButton("btnViewDrawable")
        // Blue at the top and red below, so the snapshot is not upside down.
        assertEquals(listOf(0x0000FF, 0xFF0000), CanvasPictures.canvasPixels(top.x to top.y, inside.x to inside.y))
        CanvasPictures.clickToolbarButton("btnScreenShotView")
        // With both the snapshot and the model hidden, the pixel is not red.
        assertNotEquals(0xFF0000, shown())
        CanvasPictures.clickToolbarButton("btnViewDrawable")

        // turning the snapshot into a sketch mesh is a licensed view tool
        val meshes = onUi { doc.modelSource.allArtMeshes.size }
        CanvasPictures.clickToolbarButton("btnScreenShotToPartsView")
        // The mesh count is unchanged.
        assertEquals(meshes, onUi { doc.modelSource.allArtMeshes.size })
        // Modeling > Screenshot to art mesh sends the command of that button
        val item = appCtrl.mainFrameCtrl.viewCtrl.menuItem_screen_shot_to_artmesh
        assertEquals(ActionIds.screenShotToParts(), onUi { item.actionCommand })
        // Errors are cleared so that only those from the menu item count.
        EditorFixture.clearErrors()
        onUi { item.jMenuItem.doClick() }
        assertEquals(meshes, onUi { doc.modelSource.allArtMeshes.size })
        // The menu item runs with no error.
        assertTrue(EditorFixture.errors.isEmpty(), "${EditorFixture.errors}")
    }
}
