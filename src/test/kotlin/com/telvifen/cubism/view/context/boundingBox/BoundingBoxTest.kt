/*
 * Covers the box drawn around the selection on the canvas. In the modeling view, clicking a mesh
 * with the arrow tool turns on the box and its hide button, and the box fits the mesh's rectangle.
 * The hide button turns both off, and the canvas menu's toggle brings the box back. The warp
 * button lays a warp handler. In a scene view, the box surrounds the model of the track just
 * added. Button clicks are sent as raw mouse events straight to the canvas component, through the
 * private click helper.
 */
package com.telvifen.cubism.view.context.boundingBox

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.chooseInCanvasMenu
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.context.guiEntity.GIconButtonEntity
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandlerType
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.graphics3d.type.GRectF
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files

/** The box drawn round the selection on the canvas, with its buttons. */
class BoundingBoxTest {

    @Test
    fun theBoxShowsRoundAClickedMeshAndItsButtonsHideItAndLayAWarpHandler() {
        CanvasPictures.openModel(400, 300, Layer("eye", 100, 50, 100, 100, Color.BLUE), Layer("bg", 0, 0, 400, 300, Color.RED))
        val view = onUi { appCtrl.currentViewContext as CEViewContext_ModelingView }
        // The box entity is fetched once and read after every step, so each assertion sees its
        // current state.
        val box = onUi { view.drawImpl.boundingBoxEntity() }
        CanvasPictures.canvasPixels()
        onUi { appCtrl.mainFrameCtrl.viewCtrl.toolGroupArrow().doClick() }
        // Both meshes cover 150,100, so the box is expected to fit the eye alone.
        CanvasPictures.drag(150f to 100f)
        CanvasPictures.canvasPixels()
        // Before this click no mesh is selected.
        assertTrue(onUi { box.eBox.enabled && box.eHideButton.enabled })
        // The expected rectangle is the eye's layer (x 100, y 50, 100 by 100), not bg's full
        // canvas.
        assertEquals(GRectF(100f, 50f, 100f, 100f), onUi { box.lastBoundingBox!!.getBoundingRect(view.lastActionPack) })

        click(box.eHideButton)
        CanvasPictures.canvasPixels()
        // Hiding turns off both the box and its hide button.
        assertFalse(onUi { box.eBox.enabled || box.eHideButton.enabled })
        chooseInCanvasMenu(ActionIds.CommandIds.toggleBoundingBoxHiding())
        CanvasPictures.canvasPixels()
        // Only the box is checked once the menu toggle has shown it again.
        assertTrue(onUi { box.eBox.enabled })

        // This relies on the box being enabled again after the toggle above.
        click(box.eWarpButton)
        assertEquals(TemporaryHandlerType.WARP_HANDLER, onUi { view.temporaryHandlerManager.currentHandler!!.type })
    }

    @Test
    fun theBoxOfASceneLiesRoundTheModelOfTheSelectedTrack() {
        val doc = CanvasPictures.openModel(400, 300, Layer("bg", 0, 0, 400, 300, Color.RED))
        // The model is saved into a fresh directory under target, because the scene adds it as a
        // track from a file.
        val file = File(Files.createTempDirectory(File("target").toPath(), "box").toFile(), "picture.cmo3")
        // check throws if saveModel reports false, so a failed save stops the test here.
        check(onUi { doc.modelSource.saveModel(file) })
        AnimationTestSupport.addScene()
        AnimationTestSupport.showTimeline()
        AnimationTestSupport.trackMenu(AnimationTestSupport.dropModel(file)) // the press on its row selects the track
        CanvasPictures.canvasPixels()
        val view = onUi { appCtrl.currentViewContext as CEViewContext_SceneView }
        // The rectangle is read in the scene view's own coordinates and mapped to the canvas
        // below.
        val r = onUi { view.eBoundingBox!!.lastBoundingBox!!.getBoundingRect(view.lastActionPack)!! }
        // the model is drawn inside the box, up to its corners
        val corners = listOf(r.x + 20 to r.y + 20, r.x + r.width - 20 to r.y + r.height - 20).map { (x, y) -> CanvasPictures.onCanvas(x, y).let { it.x to it.y } }
        // The only layer is red and covers the whole model, so pixels 20 in from two opposite
        // corners of the box are red only when the model fills the box.
        assertEquals(listOf(0xFF0000, 0xFF0000), CanvasPictures.canvasPixels(*corners.toTypedArray()))
    }

    /** A press and a release of the left button on the middle of [button] on the canvas. */
    private fun click(button: GIconButtonEntity) = onUi {
        val c = appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent
        // The button's rectangle is in component coordinates, so its middle is rounded straight
        // into the event's x and y.
        val r = button.getRectOnComponent()
        // The press carries the left-button mask and the release carries none, as a real click
        // would.
        for ((id, mods) in listOf(MouseEvent.MOUSE_PRESSED to InputEvent.BUTTON1_DOWN_MASK, MouseEvent.MOUSE_RELEASED to 0)) {
            c.dispatchEvent(MouseEvent(c, id, 0L, mods, Math.round(r.x + r.width / 2), Math.round(r.y + r.height / 2), 1, false, MouseEvent.BUTTON1))
        }
    }
}
