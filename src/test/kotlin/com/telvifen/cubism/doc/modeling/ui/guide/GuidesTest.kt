/*
 * Opens a 400 x 300 model with one red layer and checks guides both in the model data and in the
 * canvas pixels. Centre guides are added from the canvas menu and then undone. A pair of guides at
 * a given point is added by command and then hidden and shown with the toggle.
 */
package com.telvifen.cubism.doc.modeling.ui.guide

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.chooseInCanvasMenu
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.ui.guide.CGuide_Modeling.GuideType.HORIZONTAL
import com.telvifen.cubism.doc.modeling.ui.guide.CGuide_Modeling.GuideType.VERTICAL
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color

/** Guides added on the canvas: kept in the model, drawn over it, taken back by undo, hidden on request. */
class GuidesTest {

    /**
     * The RGB of a drawn guide, searched for among canvas pixels.
     */
    private val guideColor = 0x00BFFF

    @Test
    fun guidesAreAddedDrawnUndoneAndHidden() {
        val doc = CanvasPictures.openModel(400, 300, Layer("bg", 0, 0, 400, 300, Color.RED))
        // Reads the guides as (type, position) pairs on the UI thread.
        fun guides() = onUi { doc.modelSource.guides.guidesModeling.map { it.type to it.position } }

        chooseInCanvasMenu("CMD_ADD_CENTER_GUIDES")
        // The centre of 400 x 300 is x 200, y 150, giving a horizontal guide at 150 and a vertical
        // guide at 200.
        assertEquals(listOf(HORIZONTAL to 150f, VERTICAL to 200f), guides())
        // The second argument matches the horizontal guide's position, so this pixel row meets the
        // guide.
        assertTrue(guideColor in CanvasPictures.pixelsAcross(50f, 150f))

        command("CMD_UNDO")
        assertEquals(emptyList<Any>(), guides())
        assertFalse(guideColor in CanvasPictures.pixelsAcross(50f, 150f))

        // The point (100, 80) gives a horizontal guide at y 80 and a vertical guide at x 100.
        command("CMD_ADD_GUIDES", mapOf("addGuidPosition" to GVector2(100f, 80f)))
        assertEquals(listOf(HORIZONTAL to 80f, VERTICAL to 100f), guides())
        // Display > Guide is checked while the guides are drawn
        val item = EditorFixture.menuItem("CMD_TOGGLE_GUIDE_VISIBLE")
        assertTrue(onUi { item.isSelected })
        EditorFixture.click("CMD_TOGGLE_GUIDE_VISIBLE")
        // The finally block turns the guides back on even if an assert fails.
        try {
            assertFalse(onUi { item.isSelected })
            assertFalse(guideColor in CanvasPictures.pixelsAcross(50f, 80f))
        } finally {
            EditorFixture.click("CMD_TOGGLE_GUIDE_VISIBLE")
        }
        // Once shown again, the guide at y 80 is drawn.
        assertTrue(guideColor in CanvasPictures.pixelsAcross(50f, 80f))
    }
}
