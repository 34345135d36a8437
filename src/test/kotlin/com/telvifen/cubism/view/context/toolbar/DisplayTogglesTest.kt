/*
 * Checks the view buttons drawn over the canvas by reading pixels and view state. The drawable
 * button hides the model, and the grid button flips the view's grid; each of them, pressed twice,
 * restores the starting state. The deformer button shows and hides a warp deformer's grid. That
 * grid follows the undo and redo of the command that created it, so pixel colors can tell each
 * state apart.
 */
package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.selectInPartsPalette
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.awt.Color

/** The view buttons drawn over the canvas turn the display of the drawables, the deformers and the grid on and off. */
class DisplayTogglesTest {

    @Test
    fun theDrawableAndGridButtonsHideAndShowWhatTheyName() {
        CanvasPictures.openModel(400, 300, Layer("bg", 0, 0, 400, 300, Color.RED))
        val view = onUi { appCtrl.completePack.currentViewContext } as CEViewContext_ModelingView
        CanvasPictures.canvasPixels()
        // The point 350,250 lies inside the red background and away from the view's other
        // overlays, which the test takes as given.
        val inside = CanvasPictures.onCanvas(350f, 250f, view)
        fun shown() = CanvasPictures.canvasPixels(inside.x to inside.y).single()

        CanvasPictures.clickToolbarButton("btnViewDrawable")
        // Only a change away from red is checked; the colour left behind is not fixed.
        assertNotEquals(0xFF0000, shown())
        CanvasPictures.clickToolbarButton("btnViewDrawable")
        assertEquals(0xFF0000, shown())

        // The grid's starting state is read rather than assumed, so only the flip on each press is
        // checked.
        val gridOn = onUi { view.isGridVisible() }
        CanvasPictures.clickToolbarButton("btnChangeGrid")
        assertEquals(!gridOn, onUi { view.isGridVisible() })
        CanvasPictures.clickToolbarButton("btnChangeGrid")
        assertEquals(gridOn, onUi { view.isGridVisible() })
    }

    @Test
    fun aWarpGridIsDrawnOverItsMeshWhileTheDeformerButtonIsOnAndGoesWithTheUndoOfTheWarp() {
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE))
        selectInPartsPalette(doc, onUi { doc.modelSource.allArtMeshes.single() })
        // commandLater is used because the command opens a modal dialog, which awaitDialog then
        // picks up.
        EditorFixture.commandLater("CMD_CREATE_WARP_DEFORMER")
        val dialog = EditorFixture.awaitDialog()
        // This presses the middle one of the dialog's last three push buttons.
        onUi { pushButtons(dialog).takeLast(3)[1].doClick() }
        // the second point of the second row of the 6 x 6 grid points
        val p = onUi { (doc.modelSource.allDeformers.single() as CWarpDeformerSource).keyforms.single().positions }
        // Positions are x,y pairs, so indices 14 and 15 belong to point 7, which in a row-major
        // 6-wide grid is row 1, column 1.
        val at = CanvasPictures.onCanvas(p[14], p[15])
        fun shown() = CanvasPictures.canvasPixels(at.x to at.y).single()

        // The grid's colour is drawn over the blue mesh at that point.
        assertEquals(0x00994C, shown())
        CanvasPictures.clickToolbarButton("btnViewDeformer")
        assertEquals(0x0000FF, shown())
        CanvasPictures.clickToolbarButton("btnViewDeformer")
        assertEquals(0x00994C, shown())
        EditorFixture.click("CMD_UNDO")
        // Undo removes the warp deformer, so only the mesh's blue remains; redo brings the grid
        // back.
        assertEquals(0x0000FF, shown())
        EditorFixture.click("CMD_REDO")
        assertEquals(0x00994C, shown())
    }
}
