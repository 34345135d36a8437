/*
 * Drives the editor's tool palette through its UI: a command makes a tool group current, and the
 * palette's components are then found and read or clicked. The first test checks that the deform
 * brush group shows its settings label and one button per tool, that a button sets the
 * application's tool mode, and that switching to the arrow group removes those settings. The
 * second drags an expansion brush stroke over a one-mesh model and checks that the points move,
 * undo and redo as one step, and move the other way with Shift held.
 */
package com.telvifen.cubism.view.palette.tool

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.newModel
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.ToolGroup_DeformBrush
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.event.InputEvent
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JToggleButton

/** The tool palette shows the current tool group: a button for each of its tools and the current tool's settings. */
class ToolPaletteTest {

    /**
     * Looked up on each call, so each find sees the palette as it is after the latest command.
     */
    private fun paletteComponent() = appCtrl.mainFrameCtrl.paletteCtrl_tool.widget.jComponent

    @Test
    fun aToolGroupShowsItsToolsAndAButtonChoosesOne() {
        newModel()
        command(ActionIds.ToolGroupIds.deformBrush())
        val labels = find<JLabel>(paletteComponent()).map { it.text }
        assertTrue("Brush Size" in labels, "$labels")

        // In Swing a check box is also a toggle button, so check boxes are removed here; the
        // remaining buttons' texts must match the names of ToolGroup_DeformBrush.tools, in order.
        val buttons = find<JToggleButton>(paletteComponent()).filter { it !is JCheckBox }
        assertEquals(ToolGroup_DeformBrush.tools.map { it.name }, buttons.map { it.text })
        onUi { buttons[1].doClick() }
        assertEquals(ToolGroup_DeformBrush.tools[1], onUi { appCtrl.toolMode })
        assertTrue(onUi { buttons[1].isSelected })

        command(ActionIds.ToolGroupIds.arrow())
        // Once the arrow group is current, the brush's settings label must be gone from the
        // palette.
        assertTrue(find<JLabel>(paletteComponent()).none { it.text == "Brush Size" })
    }

    @Test
    fun anExpansionBrushStrokeIsOneUndoStepAndShiftPullsThePointsIn() {
        // One 100 by 100 layer at (50, 50) gives exactly one art mesh with one keyform, which
        // points() relies on through single().
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 50, 50, 100, 100, Color.BLUE))
        fun points() = onUi { doc.modelSource.allArtMeshes.single().keyforms.single().positions.toList() }
        CanvasPictures.canvasPixels()
        onUi { appCtrl.mainFrameCtrl.viewCtrl.toolGroupArrow().doClick() }
        // A drag at (100, 100), inside the layer, made with the arrow tool before the brush is
        // chosen.
        CanvasPictures.drag(100f to 100f)
        command(ActionIds.ToolGroupIds.deformBrush())
        val expansion = find<JToggleButton>(paletteComponent()).single { it.text == "Expansion Brush" }
        onUi { expansion.doClick() }
        // Sixteen points, one pixel apart along the diagonal, from (60, 60) to (75, 75).
        val stroke = (0..15).map { 60f + it to 60f + it }.toTypedArray()
        val before = points()
        CanvasPictures.drag(*stroke, pause = 80)
        val pushed = points()
        assertTrue(pushed[0] < before[0], "$pushed")
        // One undo must bring back every point and one redo the pushed ones, so the whole stroke
        // is a single step.
        click("CMD_UNDO")
        assertEquals(before, points())
        click("CMD_REDO")
        assertEquals(pushed, points())

        // from the far end, off the box the selected corner shows
        CanvasPictures.drag(*stroke.reversedArray(), mods = InputEvent.SHIFT_DOWN_MASK, pause = 80)
        // The reversed stroke with Shift must move the first point past its pushed value, the
        // opposite way from the plain stroke.
        assertTrue(points()[0] > pushed[0], "${points()}")
    }
}
