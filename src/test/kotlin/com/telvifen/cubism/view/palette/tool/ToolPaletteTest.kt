package com.telvifen.cubism.view.palette.tool

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.newModel
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.ToolGroup_DeformBrush
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JToggleButton

/** The tool palette shows the current tool group: a button for each of its tools and the current tool's settings. */
class ToolPaletteTest {

    private fun paletteComponent() = appCtrl.mainFrameCtrl.paletteCtrl_tool.widget.jComponent

    @Test
    fun aToolGroupShowsItsToolsAndAButtonChoosesOne() {
        newModel()
        command(ActionIds.ToolGroupIds.deformBrush())
        val labels = find<JLabel>(paletteComponent()).map { it.text }
        assertTrue("Brush Size" in labels, "$labels")

        val buttons = find<JToggleButton>(paletteComponent()).filter { it !is JCheckBox }
        assertEquals(ToolGroup_DeformBrush.tools.map { it.name }, buttons.map { it.text })
        onUi { buttons[1].doClick() }
        assertEquals(ToolGroup_DeformBrush.tools[1], onUi { appCtrl.toolMode })
        assertTrue(onUi { buttons[1].isSelected })

        command(ActionIds.ToolGroupIds.arrow())
        assertTrue(find<JLabel>(paletteComponent()).none { it.text == "Brush Size" })
    }
}
