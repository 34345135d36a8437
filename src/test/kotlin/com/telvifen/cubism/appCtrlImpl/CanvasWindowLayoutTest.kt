/*
 * Exercises the canvas window's view tabs and tab boxes through menu commands, on a model opened
 * from a single red layer. Helpers read the current view context, its tab box and where a document
 * point lands on screen, all on the UI thread. The first test walks a second tab through tiling,
 * reset, switching and closing. The second checks that split menu items leave the boxes unchanged,
 * while a direct helper call gives each mode its box count. The third docks the parameters into a
 * dialog and back.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.DoDockExistingViewer
import com.telvifen.cubism.view.context.DoDockNewViewer
import com.telvifen.cubism.view.context.DockExistingViewerType
import com.telvifen.cubism.view.context.DockNewViewerType
import com.telvifen.cubism.view.context.EventSource
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutHelper
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutHelper.SGSplitLayoutSplitMode
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Window
import javax.swing.JDialog

/** The views of the canvas window: tabs, tiling, the reset of the layout and the split. */
class CanvasWindowLayoutTest {

    /**
     * This is re-read on the UI thread at each access, so it follows tab switches.
     */
    private val current: CEViewContext get() = onUi { appCtrl.completePack.currentViewContext!! }

    /**
     * Two views share a box exactly when this returns the same object for both.
     */
    private fun box(view: CEViewContext) = onUi { (view.viewArea as SGViewArea).tabbedBox!! }

    /**
     * Gives the on-screen position of document point (200, 150), the middle of the 400 x 300
     * model, so the cameras of two views can be compared.
     */
    private fun shown(view: CEViewContext) = onUi { view.cameraManager.documentToComponent(GVector2(200f, 150f)) }

    @Test
    fun aSecondTabTilesAndComesBackIntoOneBoxWithTheCameraKept() {
        CanvasPictures.openModel(400, 300, Layer("bg", 0, 0, 400, 300, Color.RED))
        val first = current
        CanvasPictures.canvasPixels()
        command("CMD_ADD_TAB")
        val second = current
        assertNotSame(first, second)
        assertSame(first.doc, second.doc)
        assertSame(box(first), box(second))
        assertSame(second.viewArea, onUi { box(second).activeArea })
        // the new tab takes over the camera of the view it was made from once it is laid out
        Thread.sleep(400)
        // Rendering again after the pause makes the second view's camera settled before the
        // positions are compared.
        CanvasPictures.canvasPixels()
        assertEquals(shown(first), shown(second))

        // Arranging the windows tiles the views, so each one ends up in a box of its own.
        click("CMD_ARRANGE_WINDOWS")
        assertNotSame(box(first), box(second))

        click("CMD_RESET_WINDOW_LAYOUT")
        assertSame(box(first), box(second))
        assertSame(second.viewArea, onUi { box(second).activeArea })

        // Moving back one tab makes the first view current and the active area of the shared box
        // again.
        click("CMD_PREVIOUS_TAB")
        assertSame(first, current)
        assertSame(first.viewArea, onUi { box(first).activeArea })

        command("CMD_CLOSE_OTHER_TABS")
        // Closing the other tabs leaves the first view as the only area in its box.
        assertEquals(listOf(first.viewArea), onUi { box(first).contentAreas })
    }

    @Test
    fun eachSplitItemIsRefusedWithoutALicenceAndItsModeSplitsTheViews() {
        CanvasPictures.openModel(400, 300, Layer("bg", 0, 0, 400, 300, Color.RED))
        command("CMD_ADD_TAB")
        val manager = onUi { appCtrl.mainFrameCtrl.viewManager.windowManager() }
        // This is the box list before any split item; it is compared after each click to show the
        // layout did not change.
        val boxes = onUi { manager.tabBoxes() }
        val modes = listOf(SGSplitLayoutSplitMode.SINGLE to 1, SGSplitLayoutSplitMode.LEFT_RIGHT to 2,
                SGSplitLayoutSplitMode.TOP_BOTTOM to 2, SGSplitLayoutSplitMode.QUAD to 4)
        // Display > each split item: it passes its mode (without one the command fails) and the gate refuses it
        for ((mode) in modes) {
            click("CMD_SPLIT_LAYOUT_$mode")
            assertEquals(boxes, onUi { manager.tabBoxes() })
        }
        // past the gate, each mode spreads the two views over its tab boxes
        for ((mode, count) in modes) {
            // Calling the helper directly skips the menu gate, and the number of boxes must match
            // the mode's count, e.g. QUAD gives 4.
            onUi { SGLayoutHelper.Commands.applySplitMode(manager, mode) }
            assertEquals(count, onUi { manager.tabBoxes().size })
        }
        // Resetting the layout keeps the last mode applied, QUAD, from remaining in place after
        // this test.
        onUi { SGLayoutHelper.Commands.resetLayout(manager) }
    }

    @Test
    fun theContextMenuDocksTheParametersInAWindowOfTheirOwnAndBack() {
        CanvasPictures.openModel(400, 300, Layer("bg", 0, 0, 400, 300, Color.RED))
        val view = current
        // Counts the showing dialogs among all windows; docking into a new viewer should add
        // exactly one.
        fun dialogs() = onUi { Window.getWindows().count { it is JDialog && it.isShowing } }
        val before = dialogs()
        EditorFixture.keepingPaletteLayout {
            onUi { DoDockNewViewer.execute(view, EventSource.HARDWARE, DockNewViewerType.PARAMETARS) }
            assertEquals(before + 1, dialogs())
            // Docking back into the existing viewer, with a null last argument, removes that
            // dialog and returns the count to where it started.
            onUi { DoDockExistingViewer.execute(view, EventSource.HARDWARE, DockExistingViewerType.PARAMETERS, null) }
            assertEquals(before, dialogs())
        }
    }
}
