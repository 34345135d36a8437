/*
 * Opens a model whose one layer is a red 400 by 300 picture and turns the grid on. It then sets
 * the spacing and colour in the settings dialog and samples canvas pixels for the grid colour,
 * before and after turning the grid off.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture.clickItemForDialog
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.components
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.press
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.ui.control.JSlidableFieldInt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import javax.swing.JTextField

/** The grid of the canvas: shown on request, with the spacing and colour of the grid settings. */
class GridSettingsTest {

    @Test
    fun theGridShowsWithTheSpacingAndColourSetInTheDialog() {
        CanvasPictures.openModel(400, 300, Layer("bg", 0, 0, 400, 300, Color.RED))
        click("CMD_TOGGLE_GRID")
        val dialog = clickItemForDialog("CMD_GRID_SETTINGS")
        onUi {
            val parts = components(dialog.contentPane)
            // the spacing starts at the canvas's shorter side
            val spacing = parts.filterIsInstance<JSlidableFieldInt>().single()
            assertEquals(300.0, spacing.number)
            spacing.setNumber(50.0, true)
            val hex = parts.filterIsInstance<JTextField>().single { it.text.startsWith("#") }
            hex.text = "#0000FF"
            // postActionEvent fires the field's action listeners, as pressing Enter would, so the
            // typed colour is taken before the dialog is closed.
            hex.postActionEvent()
            press(dialog)
        }
        assertFalse(onUi { dialog.isShowing })
        // With a spacing of 50, blue is expected in the pixels sampled at 50, a grid line. It is
        // not expected at 75, midway between lines.
        assertTrue(0x0000FF in CanvasPictures.pixelsAcross(25f, 50f))
        assertFalse(0x0000FF in CanvasPictures.pixelsAcross(25f, 75f))
        click("CMD_TOGGLE_GRID")
        assertFalse(0x0000FF in CanvasPictures.pixelsAcross(25f, 50f))
    }
}
