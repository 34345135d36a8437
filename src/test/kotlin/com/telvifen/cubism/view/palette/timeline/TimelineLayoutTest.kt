package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.loopAnimation.LoopRangeDrawer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * The room of the timeline palette: its track rows get the larger share, above the graph editor;
 * its header shows the markers, which the mouse drags, and the rows the frame grid.
 */
class TimelineLayoutTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun bothRowsOfASceneWithTwoTracksShow() {
        AnimationTestSupport.sceneWithModel(dir, timeline = true)
        // A second model dropped onto the scene makes the second track.
        AnimationTestSupport.dropModel(AnimationTestSupport.modelFile(dir, "second"))
        val palette = TimelineState.palette
        val rows = onUi { TimelineState.currentScene().allTracks.map { palette.findRowPanel(it)!!.jComponent } }
        assertEquals(2, rows.size)
        // Waits until both rows are laid out and on screen.
        EditorFixture.await { rows.all { it.isShowing && it.height > 0 } }
        onUi {
            // Validated so the sizes read below are current.
            EditorFixture.appCtrl.mainFrameCtrl.mainFrame.jFrame.validate()
            // A fully visible row shows its whole height, so no row is clipped.
            for (row in rows) assertEquals(row.height, row.visibleRect.height)
            // The track rows get more height than the graph editor.
            assertTrue(palette.scrollPane().height > palette.graphEditor().height)
        }
    }

    @Test
    fun theHeaderShowsAMarkerWhichTheMouseDragsAndTheRowsTheFrameGrid() {
        AnimationTestSupport.sceneWithModel(dir, timeline = true)
        AnimationTestSupport.dropModel(AnimationTestSupport.modelFile(dir, "second"))
        // A marker with a text at frame 12.
        val scene = onUi { TimelineState.currentScene().also { it.marker[12] = "m12" } }
        val header = TimelineState.palette.header.paintComp.jComponent
        // The header must be wide enough to show frame 16, where the marker is dragged.
        EditorFixture.await { header.isShowing && header.visibleRect.width > LoopRangeDrawer.toPixels(16) }
        // the colour of [c] as it is painted at ([dx] right of) the frame [frame], [y] from its top
        fun colour(c: JComponent, frame: Int, dx: Int, y: Int) = onUi {
            // The component is painted into an image so a single pixel can be read.
            val image = BufferedImage(c.width, c.height, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().also { c.paint(it) }.dispose()
            Color(image.getRGB(LoopRangeDrawer.toPixels(frame) + dx, y))
        }
        // Two pixels right of frame 12 and five down lies inside the marker's flag.
        assertEquals(TimelineColors.marker.jColor, colour(header, 12, 2, 5), "no flag of the marker at frame 12")
        assertEquals(TimelineColors.gridCol.jColor, colour(TimelineState.palette.editRowBox().jComponent, 5, 0, 2), "no grid line at frame 5")
        onUi {
            // pressed on the flag, dragged to frame 16, released and moved off the header (whose marker tip then hides), as
            // the pointer does (the window sends it to the component under it)
            val window = SwingUtilities.getWindowAncestor(header)
            // One pixel inside each frame's column.
            val (at12, at16) = LoopRangeDrawer.toPixels(12) + 1 to LoopRangeDrawer.toPixels(16) + 1
            // The last move, at x = -1, is just left of the header, so the pointer leaves it.
            for ((id, x) in listOf(MouseEvent.MOUSE_PRESSED to at12, MouseEvent.MOUSE_DRAGGED to at16, MouseEvent.MOUSE_RELEASED to at16, MouseEvent.MOUSE_MOVED to -1)) {
                // Window coordinates, since the window is sent the events and passes them to the
                // component under the point.
                val p = SwingUtilities.convertPoint(header, x, 5, window)
                // The button mask is set only while the button is held; the release and the move
                // carry none.
                val buttons = if (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED) InputEvent.BUTTON1_DOWN_MASK else 0
                window.dispatchEvent(MouseEvent(window, id, System.currentTimeMillis(), buttons, p.x, p.y, 1, false, MouseEvent.BUTTON1))
            }
        }
        // The marker was moved, not copied: only frame 16 is left.
        assertEquals(setOf(16), onUi { scene.marker.keys })
        assertEquals(TimelineColors.marker.jColor, colour(header, 16, 2, 5))
    }
}
