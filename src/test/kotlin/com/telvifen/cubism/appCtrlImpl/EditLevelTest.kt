/*
 * Checks that setting the edit level through the tool bar toggle or through a command leaves the
 * toggles, the menu check items and the complete pack all reporting the same level.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.newModel
import com.telvifen.cubism.EditorFixture.onUi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Edit level 1/2/3: the tool bar buttons and the menu items choose it and show it alike. */
class EditLevelTest {

    /**
     * Each group's level is the index of its first selected item plus one, so a group with nothing
     * selected reads as 0 and fails the comparison.
     */
    private fun shown() = onUi {
        val v = appCtrl.mainFrameCtrl.viewCtrl
        listOf(
            listOf(v.toggleEditLevel1(), v.toggleEditLevel2(), v.toggleEditLevel3()).indexOfFirst { it.isSelected() } + 1,
            listOf(v.menuItemCheckBtnEditLevel1, v.menuItemCheckBtnEditLevel2, v.menuItemCheckBtnEditLevel3).indexOfFirst { it.isSelected() } + 1,
            appCtrl.completePack.getEditLevel())
    }

    @Test
    fun theButtonAndTheMenuSetTheLevelAndBothShowIt() {
        newModel()
        // The first level is set by clicking the toggle itself and the later two through command
        // ids, so both paths are covered.
        onUi { appCtrl.mainFrameCtrl.viewCtrl.toggleEditLevel3().doClick() }
        assertEquals(listOf(3, 3, 3), shown())
        click("CMD_EDIT_LEVEL_1")
        assertEquals(listOf(1, 1, 1), shown())
        click("CMD_EDIT_LEVEL_2")
        assertEquals(listOf(2, 2, 2), shown())
    }
}
