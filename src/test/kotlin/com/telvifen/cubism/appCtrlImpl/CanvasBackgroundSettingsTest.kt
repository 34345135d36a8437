package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.clickItemForDialog
import com.telvifen.cubism.EditorFixture.components
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.press
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Color
import javax.swing.JLabel
import javax.swing.JSpinner

/** The canvas settings: the shading of the transparency checks, kept on OK, put back on Cancel. */
class CanvasBackgroundSettingsTest {

    /** The darkest shade along a row of the empty canvas. */
    private fun darkest(): Int {
        // These are 21 points, from x 250 to 350 in steps of 5 at y 250, given in canvas units and
        // mapped to the screen.
        val row = (0..20).map { CanvasPictures.onCanvas(250f + it * 5, 250f) }.map { it.x to it.y }
        // The low byte is the blue channel; its lowest value along the row is the darker check.
        return CanvasPictures.canvasPixels(*row.toTypedArray()).minOf { it and 0xFF }
    }

    /** Opens the settings, sets the shading to [diff] and presses [button]. */
    private fun edit(diff: Double, button: String) {
        val dialog = clickItemForDialog("CMD_CANVAS_SETTINGS")
        onUi {
            val parts = components(dialog.contentPane)
            // The spinner is found through the label beside it in the same parent; first throws if
            // the label is missing.
            val label = parts.filterIsInstance<JLabel>().first { it.text == "Check Color Diff" }
            val spinner = find<JSpinner>(label.parent).single()
            spinner.value = diff
            press(dialog, button)
        }
    }

    @Test
    fun theCheckShadingIsKeptOnOkAndPutBackOnCancel() {
        CanvasPictures.openModel(400, 300, Layer("dot", 0, 0, 10, 10, Color.BLUE))
        try {
            edit(0.5, "OK")
            // A diff of 0.5 darkens the checks to about half of 255, i.e. 0x80, within 2.
            assertEquals(0x80.toFloat(), darkest().toFloat(), 2f)
            edit(0.9, "Cancel")
            // Cancel leaves the 0.5 shading in place.
            assertEquals(0x80.toFloat(), darkest().toFloat(), 2f)
        } finally {
            // The settings are reset in finally, so later tests get the default shading even when
            // an assertion fails.
            click("CMD_RESET_CANVAS_SETTINGS")
        }
        // By default the darker check is 255 * 0.97, about 247.
        assertEquals(255 * 0.97f, darkest().toFloat(), 2f)
    }
}
