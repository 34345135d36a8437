package com.telvifen.cubism.view.context.temporaryHandler

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.chooseInCanvasMenu
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.temporaryHandler.freeDeform.FreeDeformHandler
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.Color

/** The temporary handlers of the context menu (scale, rotate, free deform ...) laid over the selection. */
class TemporaryHandlerTest {

    @Test
    fun draggingACornerOfTheScaleHandlerScalesTheSelectionAboutItsCentreAsOneStep() {
        val (_, mesh) = newModelWithMesh()
        val form = mesh.keyforms.single()
        val before = form.positions.toList()
        // at 100 % a view pixel is a canvas pixel, so the handles are hit where they are drawn
        val view = onUi { (EditorFixture.appCtrl.currentViewContext as CEViewContext_ModelingView).also { it.cameraManager.setEqualizeScale() } }

        chooseInCanvasMenu(ActionIds.commands.startScaleHandler())
        val handler = view.temporaryHandlerManager.currentHandler as FreeDeformHandler
        assertEquals(TemporaryHandlerType.SCALE, handler.type)
        onUi {
            // as the canvas drag does: press on the bottom right corner (750, 1500), drag, release
            val pack = view.createActionPack(null, null)
            // One action pack serves the whole press, drag and release.
            handler.start(GVector2(750f, 1500f), pack)
            // The corner moves from 750,1500 through 900,1800 to 1000,2000.
            handler.onDrag(GVector2(900f, 1800f), pack)
            handler.onDrag(GVector2(1000f, 2000f), pack)
            handler.onRelease(GVector2(1000f, 2000f), pack)
        }
        // The corners end where the drag was released.
        assertEquals(listOf(0f, 0f, 1000f, 0f, 1000f, 2000f, 0f, 2000f), form.positions.toList())

        chooseInCanvasMenu(ActionIds.commands.endTemporaryHandler())
        assertNull(view.temporaryHandlerManager.currentHandler)
        // A single undo takes back both drags, so the drag is one step.
        command("CMD_UNDO")
        assertEquals(before, form.positions.toList())
    }

    @Test
    fun theHandlesOfTheScaleHandlerShowOnTheCanvasUntilItEnds() {
        val doc = CanvasPictures.openModel(400, 300, Layer("eye", 100, 50, 200, 200, Color.BLUE))
        onUi { doc.editMode_modeling.selector.addSelected(doc.modelSource.allArtMeshes.single().id) }
        val view = onUi { EditorFixture.appCtrl.currentViewContext as CEViewContext_ModelingView }

        chooseInCanvasMenu(ActionIds.commands.startScaleHandler())
        // a little inside the mesh from the handle in the middle of its right edge, off the cross of the selection's box
        val handle = (view.temporaryHandlerManager.currentHandler as FreeDeformHandler).binder.rm
        // The point sits 3 px left of and 2 px above the right edge handle.
        val at = CanvasPictures.onCanvas(handle.x, handle.y, view).let { it.x - 3f to it.y - 2f }
        val shown = CanvasPictures.canvasPixels(at).single()
        chooseInCanvasMenu(ActionIds.commands.endTemporaryHandler())
        // the half-transparent white handle over the blue mesh, then the mesh alone
        assertEquals(0x8080FF, shown)
        assertEquals(0x0000FF, CanvasPictures.canvasPixels(at).single())
    }

    @Test
    fun noHandlerIsLaidWithoutASelection() {
        val (doc) = newModelWithMesh()
        // Nothing is selected, so the menu's handler has nothing to lie over.
        onUi { (doc.currentEditMode as CModelingEditMode_Main).selector.clearSelection() }
        val view = onUi { EditorFixture.appCtrl.currentViewContext as CEViewContext_ModelingView }

        chooseInCanvasMenu(ActionIds.commands.startRotateHandler())
        assertNull(view.temporaryHandlerManager.currentHandler)
    }
}
