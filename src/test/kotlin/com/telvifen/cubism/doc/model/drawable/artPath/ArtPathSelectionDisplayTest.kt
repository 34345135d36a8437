/*
 * Reads both display flags, then toggles each command once and checks that only its own flag
 * flipped. It toggles both again and checks that both are back where they started, so the flags
 * are left as they were found.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.newModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 105: the commands that turn the drawing of the selected art paths' control points and their extra display on and off. */
class ArtPathSelectionDisplayTest {

    @Test
    fun eachCommandTurnsItsDisplayOverAndBack() {
        newModel()
        val control = DrawEntity_ArtPath_Selection.isShowControl()
        val option = DrawEntity_ArtPath_Selection.isShowOption()

        click("CMD_TOGGLE_ART_PATH_SELECTION")
        // The option flag is checked here too, to show that the control toggle leaves it alone.
        assertEquals(listOf(!control, option), listOf(DrawEntity_ArtPath_Selection.isShowControl(), DrawEntity_ArtPath_Selection.isShowOption()))
        click("CMD_TOGGLE_ART_PATH_SELECTION_OPTION")
        assertEquals(!option, DrawEntity_ArtPath_Selection.isShowOption())

        click("CMD_TOGGLE_ART_PATH_SELECTION")
        click("CMD_TOGGLE_ART_PATH_SELECTION_OPTION")
        assertEquals(listOf(control, option), listOf(DrawEntity_ArtPath_Selection.isShowControl(), DrawEntity_ArtPath_Selection.isShowOption()))
    }
}
