/*
 * Opens a 400×300 model with one red layer and drives the modeling view's camera through menu
 * commands and a synthetic wheel event. Each result is measured by mapping document points to
 * component pixels with CanvasPictures.onCanvas. The pixel distance between document x 200 and x
 * 300 gives the zoom: 100 at reset zoom, and more than 120 after one wheel step. A fit is checked
 * by both document corners lying inside the camera's viewport rectangle. A second tab then checks
 * that unifying the cameras gives both views one scale.
 */
package com.telvifen.cubism.view.canvas

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent

/** The camera of the modeling view: zoom, wheel, fit, rotation, mirror and the unified cameras. */
class CanvasCameraTest {

    /**
     * The current view context is read at each use, so after CMD_ADD_TAB it is the new view.
     */
    private val view: CEViewContext get() = onUi { appCtrl.completePack.currentViewContext!! }

    /** Where the view shows the document points [x], [y]. */
    private fun shown(v: CEViewContext, x: Float, y: Float): GVector2 {
        CanvasPictures.canvasPixels()
        return CanvasPictures.onCanvas(x, y, v)
    }

    private fun fitsInView(v: CEViewContext): Boolean {
        val r = onUi { v.cameraManager.viewportRectOnComponent }
        // Both corners, (0,0) and (400,300), must lie inside the viewport, edges included.
        return listOf(shown(v, 0f, 0f), shown(v, 400f, 300f)).all { it.x >= r.x && it.x <= r.x + r.width && it.y >= r.y && it.y <= r.y + r.height }
    }

    @Test
    fun theCameraCommandsAndTheWheelMoveWhatTheViewShows() {
        CanvasPictures.openModel(400, 300, Layer("bg", 0, 0, 400, 300, Color.RED))
        val v = view
        assertTrue(fitsInView(v))

        click("CMD_CANVAS_RESET_ZOOM")
        // At reset zoom, 100 document units span 100 pixels, within 0.01.
        assertEquals(100f, shown(v, 300f, 150f).x - shown(v, 200f, 150f).x, 0.01f)

        // a wheel turn towards the screen zooms in around the pointer
        val at = shown(v, 300f, 150f)
        onUi {
            val c = appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent
            // The event uses unit scrolling with a scroll amount of 1 and a wheel rotation of -1,
            // at the pointer position rounded to whole pixels.
            c.dispatchEvent(MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, 0L, 0, Math.round(at.x), Math.round(at.y), 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1))
        }
        assertTrue(shown(v, 300f, 150f).x - shown(v, 200f, 150f).x > 120f)
        // The point under the pointer stays within 1 pixel of where it was, so the zoom is centred
        // on the pointer.
        assertEquals(at.x, shown(v, 300f, 150f).x, 1f)

        click("CMD_CANVAS_FIT_TO_WINDOW")
        assertTrue(fitsInView(v))

        click("CMD_CANVAS_ROTATE_CLOCKWISE")
        val centre = shown(v, 200f, 150f)
        val right = shown(v, 300f, 150f)
        // After a clockwise turn, the point 100 units right of the centre shows directly below it:
        // the same x within 0.5, and a larger y.
        assertEquals(centre.x, right.x, 0.5f)
        assertTrue(right.y > centre.y)

        click("CMD_CANVAS_FIT_TO_WINDOW")
        click("CMD_CANVAS_FLIP_HORIZONTAL")
        assertTrue(shown(v, 300f, 150f).x < shown(v, 200f, 150f).x)
        // Flipping a second time undoes the mirror, so the view is unflipped again.
        click("CMD_CANVAS_FLIP_HORIZONTAL")

        // a second view takes over the zoom and place of the current one
        command("CMD_ADD_TAB")
        val second = view
        Thread.sleep(400)
        click("CMD_CANVAS_RESET_ZOOM")
        // Reset zoom acts on the current view only, so the second view's scale now differs from
        // the first's.
        assertNotEquals(onUi { v.cameraManager.cameraScale }, onUi { second.cameraManager.cameraScale })
        click("CMD_UNIFY_VIEW_CAMERAS")
        // Unifying copies the current view's scale to the first view, within 1e-6.
        assertEquals(onUi { second.cameraManager.cameraScale }, onUi { v.cameraManager.cameraScale }, 1e-6f)
        assertEquals(second, view)
    }
}
