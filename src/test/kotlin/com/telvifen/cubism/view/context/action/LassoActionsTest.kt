package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.event.InputEvent
import java.awt.event.MouseEvent

/** The lasso tool on the canvas: a drawn outline selects the points of the selected art mesh inside it. */
class LassoActionsTest {

    /**
     * The tool is a setting of the whole editor, so it goes back to the arrow after each test.
     */
    @AfterEach
    fun backToTheArrow() = onUi { appCtrl.setToolGroup(ToolGroup_Arrow) }

    /** A lasso drawn round the box [x0]..[x1] x 40..260 (canvas coordinates of the document), with Shift held when [shift]. */
    private fun lasso(x0: Float, x1: Float, shift: Boolean = false) {
        val c = onUi { appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent }
        val mods = if (shift) InputEvent.SHIFT_DOWN_MASK else 0
        // The outline runs round the four corners and ends one pixel below its start, which closes
        // it.
        val at = listOf(x0 to 40f, x1 to 40f, x1 to 260f, x0 to 260f, x0 to 41f).map { (x, y) -> CanvasPictures.onCanvas(x, y) }
        fun send(id: Int, p: GVector2, buttons: Int) = onUi {
            // The events go straight to the canvas component on the UI thread. Each one carries
            // Shift, when asked for, along with its button mask.
            c.dispatchEvent(MouseEvent(c, id, System.currentTimeMillis(), mods or buttons, Math.round(p.x), Math.round(p.y), 1, false, MouseEvent.BUTTON1))
        }
        send(MouseEvent.MOUSE_PRESSED, at.first(), InputEvent.BUTTON1_DOWN_MASK)
        for (p in at.drop(1)) send(MouseEvent.MOUSE_DRAGGED, p, InputEvent.BUTTON1_DOWN_MASK)
        // The release carries no button mask, since the button is up by then.
        send(MouseEvent.MOUSE_RELEASED, at.last(), 0)
    }

    @Test
    fun theOutlineSelectsThePointsInsideItAndShiftAddsToThem() {
        val doc = CanvasPictures.openModel(400, 300, Layer("eye", 100, 50, 100, 100, Color.BLUE))
        val mesh = doc.modelSource.allArtMeshes.single()
        // the lasso button of the tool bar
        onUi { EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.toolGroupLasso().doClick() }
        fun selected() = onUi { mesh.selection.pointSelector.map { it.pos.x to it.pos.y }.toSet() }
        val points = onUi { mesh.getDefaultKeyForm().allPointRef.map { it.pos.x to it.pos.y } }
        // Only x is tested, because the outline's 40..260 in y covers the whole mesh (50..150).
        fun inside(x0: Float, x1: Float) = points.filter { it.first in x0..x1 }.toSet()

        // with no object selected there are no points to take
        lasso(60f, 160f)
        assertTrue(selected().isEmpty())

        // Selecting the mesh gives the lasso points to take.
        onUi { doc.editMode_modeling.selector.addSelected(mesh.id) }
        lasso(60f, 160f)
        assertEquals(inside(60f, 160f), selected())
        // The outline 60..160 cuts through the mesh at 100..200, so it takes some of the points
        // but not all.
        assertTrue(selected().isNotEmpty() && selected().size < points.size)

        // a new outline takes the place of the points selected; with Shift it adds to them
        lasso(170f, 240f)
        assertEquals(inside(170f, 240f), selected())
        lasso(60f, 160f, shift = true)
        // The two outlines together, checked as the one range 60..240.
        assertEquals(inside(60f, 240f), selected())
        // Undo takes back only the Shift lasso, leaving the outline before it.
        EditorFixture.command("CMD_UNDO")
        assertEquals(inside(170f, 240f), selected())
        onUi { EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.toolGroupArrow().doClick() }
    }
}
