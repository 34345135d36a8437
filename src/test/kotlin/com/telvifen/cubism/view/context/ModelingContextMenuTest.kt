package com.telvifen.cubism.view.context

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.selectInPartsPalette
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import com.telvifen.cubism.doc.modeling.ui.guide.CGuide_Modeling.GuideType.HORIZONTAL
import com.telvifen.cubism.doc.modeling.ui.guide.CGuide_Modeling.GuideType.VERTICAL
import java.awt.Color
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

/** The items of the modeling view's context menu that fit the view and delete the selection, as the user chooses them. */
class ModelingContextMenuTest {

    /**
     * Right-clicks the canvas at the document point [x], [y] and chooses item [index] of the group
     * [groupFromEnd] of the menu, counting the groups between separators from the bottom (0: help;
     * 1: the group ending with delete; 2: the fit items; 3: the guides menu), then item [subIndex]
     * of its menu when given; the texts are unresolved keys.
     */
    private fun chooseOnCanvas(x: Float, y: Float, groupFromEnd: Int, index: Int, subIndex: Int? = null) {
        val p = CanvasPictures.onCanvas(x, y)
        onUi {
            val c = appCtrl.mainFrameCtrl.canvasCtrl.canvas().jComponent
            // The press has popupTrigger set so the menu opens on the press itself.
            c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                    Math.round(p.x), Math.round(p.y), 1, true, MouseEvent.BUTTON3))
        }
        // The menu shows after the press is handled, so the test waits for it.
        EditorFixture.await { EditorFixture.popupMenu() != null }
        onUi {
            val popup = EditorFixture.popupMenu()!!
            // The list starts with one empty group, and each separator starts a new one.
            val groups = mutableListOf(mutableListOf<JMenuItem>())
            for (c in popup.components) {
                if (c is JPopupMenu.Separator) groups += mutableListOf<JMenuItem>() else if (c is JMenuItem) groups.last() += c
            }
            // groupFromEnd 0 is the last group, 1 the one before it, and so on.
            val item = groups[groups.size - 1 - groupFromEnd][index]
            if (subIndex == null) item.doClick() else (item as JMenu).getItem(subIndex).doClick()
            // The menu is closed so the next right-click opens a new one.
            popup.isVisible = false
        }
    }

    /** Whether the current view shows the document area from [x0], [y0] to [x1], [y1] whole. */
    private fun showsWhole(x0: Float, y0: Float, x1: Float, y1: Float): Boolean {
        val r = onUi { appCtrl.completePack.currentViewContext!!.cameraManager.viewportRectOnComponent }
        return listOf(CanvasPictures.onCanvas(x0, y0), CanvasPictures.onCanvas(x1, y1))
                .all { it.x >= r.x && it.x <= r.x + r.width && it.y >= r.y && it.y <= r.y + r.height }
    }

    @Test
    fun fittingTheViewToAllAndToTheSelection() {
        val doc = CanvasPictures.openModel(3000, 2000, Layer("spot", 2600, 1700, 100, 100, Color.BLUE))
        command("CMD_CANVAS_RESET_ZOOM")
        // At the reset zoom the 3000 by 2000 document does not fit in the view.
        assertFalse(showsWhole(0f, 0f, 3000f, 2000f))

        // Group 2, item 0: fit the view to the whole document.
        chooseOnCanvas(1500f, 1000f, 2, 0)
        assertTrue(showsWhole(0f, 0f, 3000f, 2000f))

        // fitting to the selection is one of the view tools the unlicensed editor refuses: the view stays
        selectInPartsPalette(doc, doc.modelSource.allArtMeshes.single())
        val before = CanvasPictures.onCanvas(2650f, 1750f)
        // Group 2, item 1: fit the view to the selection; the centre of the spot must stay where
        // it was shown.
        chooseOnCanvas(1500f, 1000f, 2, 1)
        assertEquals(before.toString(), CanvasPictures.onCanvas(2650f, 1750f).toString())
    }

    @Test
    fun deletingTheSelectionAndUndoingIt() {
        val doc = CanvasPictures.openModel(400, 300, Layer("a", 0, 0, 200, 300, Color.RED), Layer("b", 200, 0, 200, 300, Color.GREEN))
        val (a, b) = doc.modelSource.allArtMeshes
        selectInPartsPalette(doc, a)

        // Group 1, item 3: delete the selection, the mesh a.
        chooseOnCanvas(100f, 150f, 1, 3)
        assertEquals(listOf(b), doc.modelSource.allArtMeshes.toList())

        command("CMD_UNDO")
        assertEquals(setOf(a, b), doc.modelSource.allArtMeshes.toSet())
    }

    @Test
    fun guidesAddedWhereTheMenuWasOpenedAndAllDeleted() {
        val doc = CanvasPictures.openModel(400, 300, Layer("bg", 0, 0, 400, 300, Color.RED))
        // the click lands on a whole pixel of the screen, so the positions are compared rounded
        fun guides() = onUi { doc.modelSource.guides.guidesModeling.map { it.type to Math.round(it.position) } }

        // Items 0, 1 and 2 of the guides menu add a horizontal guide at the click's y, a vertical
        // one at its x, and both; hence 80, then 150, then 100 and 200.
        chooseOnCanvas(100f, 80f, 3, 0, 0)
        chooseOnCanvas(150f, 60f, 3, 0, 1)
        chooseOnCanvas(200f, 100f, 3, 0, 2)
        assertEquals(listOf(HORIZONTAL to 80, VERTICAL to 150, HORIZONTAL to 100, VERTICAL to 200), guides())

        // Item 4 of the guides menu deletes all guides.
        chooseOnCanvas(200f, 100f, 3, 0, 4)
        assertEquals(emptyList<Any>(), guides())
        command("CMD_UNDO")
        // One undo brings back all four guides.
        assertEquals(4, guides().size)
    }
}
