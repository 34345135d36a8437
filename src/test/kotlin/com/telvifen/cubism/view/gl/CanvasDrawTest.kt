package com.telvifen.cubism.view.gl

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.awt.Color

/** The modeling view in the main window shows the model's canvas with its art meshes. */
class CanvasDrawTest {

    @Test
    fun anOpenedModelIsDrawnOnItsCanvasInTheMainWindow() {
        val doc = CanvasPictures.openModel(400, 300,
            Layer("eye", 100, 50, 100, 100, Color.BLUE), Layer("bg", 0, 0, 400, 300, Color.RED))
        val view = onUi { appCtrl.completePack.currentViewContext } as CEViewContext_ModelingView
        assertEquals(doc, view.doc)
        // A frame is drawn before any document point is mapped to the component; nothing is read.
        CanvasPictures.canvasPixels()
        // (300, 250) lies only on the background, while (150, 100) is inside the eye's 100..200 by
        // 50..150.
        val (red, blue) = listOf(300f to 250f, 150f to 100f).map { (x, y) -> CanvasPictures.onCanvas(x, y, view) }
        val vp = onUi { view.cameraManager.viewportRectOnComponent }
        // Three pixels in from the viewport's bottom-left corner, which must lie outside the red
        // canvas.
        val pixels = CanvasPictures.canvasPixels(red.x to red.y, blue.x to blue.y, vp.x + 3f to vp.y + vp.height - 3f)
        assertEquals(0xFF0000, pixels[0])
        assertEquals(0x0000FF, pixels[1])
        // the whole canvas fits in the view, with the view's background around it
        assertNotEquals(0xFF0000, pixels[2])
    }
}
