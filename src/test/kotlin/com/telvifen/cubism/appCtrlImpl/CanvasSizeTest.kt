/*
 * Checks Canvas Size at two levels: the offset helpers on their own, and the whole dialog acting
 * on a new model with one blank mesh. The helpers give how far the model moves along one axis for
 * the chosen anchor when the canvas grows or shrinks. The dialog test checks that the canvas size,
 * the mesh positions and the deformer list change together, and that one undo restores all three.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.appCtrlImpl.ui.AnchorSelector.AnchorLayout.AnchorPosition
import com.telvifen.cubism.appCtrlImpl.ui.CanvasSizeUi.AnchorLayout.Anchor
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JSpinner
import javax.swing.JToggleButton

/** Modeling > Canvas Size: the new size, the anchor the model keeps its place at, and undo. */
class CanvasSizeTest {

    @Test
    fun theAnchorDecidesHowFarTheModelMoves() {
        fun x(p: AnchorPosition, from: Int, to: Int) = calcOffsetX(Anchor(p), from, to)
        fun y(p: AnchorPosition, from: Int, to: Int) = calcOffsetY(Anchor(p), from, to)
        // Growing from 100 to 140 leaves 40 extra pixels. A west anchor keeps the model at 0, a
        // centre anchor splits the extra to 20, and an east anchor takes all 40.
        assertEquals(listOf(0.0, 20.0, 40.0), listOf(
            x(AnchorPosition.CENTER_WEST, 100, 140), x(AnchorPosition.NORTH_CENTER, 100, 140), x(AnchorPosition.SOUTH_EAST, 100, 140)))
        // The same split applies vertically: north gives 0, centre gives 20 and south gives 40.
        assertEquals(listOf(0.0, 20.0, 40.0), listOf(
            y(AnchorPosition.NORTH_EAST, 100, 140), y(AnchorPosition.CENTER_WEST, 100, 140), y(AnchorPosition.SOUTH_CENTER, 100, 140)))
        // a smaller canvas moves the model back
        assertEquals(-40.0, x(AnchorPosition.NORTH_EAST, 140, 100))
    }

    @Test
    fun theDialogResizesTheCanvasAndMovesTheModelAsOneStepThatUndoTakesBack() {
        val source = EditorFixture.newModel().modelSource
        command("CMD_ADD_BLANK_ART_MESH")
        val form = source.allArtMeshes.single().keyforms.single()
        val before = form.positions.toList()

        val dialog = EditorFixture.clickItemForDialog("CMD_CHANGE_CANVAS_SIZE")
        onUi {
            // The first two spinners are taken as width and height, and the toggle buttons are
            // indexed by AnchorPosition ordinal. Both rely on the dialog's component order.
            val (width, height) = EditorFixture.find<JSpinner>(dialog)
            width.value = 1200
            height.value = 2400
            EditorFixture.find<JToggleButton>(dialog)[AnchorPosition.SOUTH_EAST.ordinal].doClick()
            EditorFixture.press(dialog)
        }
        // The empty UI-thread call acts as a barrier, so work queued by the OK press has run
        // before the checks.
        onUi { }

        assertEquals(listOf(1200, 2400), listOf(source.canvas.pixelWidth, source.canvas.pixelHeight))
        // From 1000 x 2000 to 1200 x 2400 with a south-east anchor, every x grows by 200 and every
        // y by 400. For example, corner (250, 500) becomes (450, 900).
        assertEquals(before.mapIndexed { i, v -> v + if (i % 2 == 0) 200f else 400f }, form.positions.toList())
        // the deformer that moved the model is gone again
        assertTrue(source.allDeformers.isEmpty())
        assertEquals(CDeformerGuid.rootGuid(), source.allArtMeshes.single().targetDeformerGuid)

        command("CMD_UNDO")
        assertEquals(listOf(1000, 2000), listOf(source.canvas.pixelWidth, source.canvas.pixelHeight))
        assertEquals(before, form.positions.toList())
        assertTrue(source.allDeformers.isEmpty())
    }
}
