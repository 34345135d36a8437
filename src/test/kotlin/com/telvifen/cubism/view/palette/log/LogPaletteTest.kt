package com.telvifen.cubism.view.palette.log

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.mousePress
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.util.log.AppLogger
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.AbstractButton
import javax.swing.JTextPane

/** Job 129: the log palette shows what the editor logs, a line each, and its trash button clears it. */
class LogPaletteTest {

    @Test
    fun loggedLinesShowInThePaletteUntilTheTrashButtonClearsThem() {
        val palette = EditorFixture.appCtrl.mainFrameCtrl.paletteCtrl_log.widget.jComponent
        val pane = find<JTextPane>(palette).single()

        val line = "parts of the model checked: 42"
        AppLogger.info(line)
        // The empty onUi makes the UI thread catch up so the pane holds the line before it is
        // read.
        onUi { }
        assertTrue(onUi { pane.text }.contains(line))

        // the bar at the bottom: follow check box, copy, open folder, trash
        mousePress(find<AbstractButton>(palette).last())
        assertFalse(onUi { pane.text }.contains(line))

        // the first lines after it, each on a line of its own
        AppLogger.info(line)
        AppLogger.warn(line)
        onUi { }
        val lines = onUi { pane.text }.lines()
        // Each line must start with its level and end with the text, which proves the two entries
        // did not merge into one line.
        assertTrue(listOf("INFO", "WARN").all { level -> lines.any { it.startsWith(level) && it.endsWith(line) } }, lines.toString())
    }
}
