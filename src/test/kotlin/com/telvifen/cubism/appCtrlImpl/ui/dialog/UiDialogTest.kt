package com.telvifen.cubism.appCtrlImpl.ui.dialog

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.setting.AppSetting
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JCheckBox

/** The UI dialog (display settings): a change shows at once, cancel puts it back, OK keeps it. */
class UiDialogTest {

    private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

    /** Ticks the frame rate display and presses [button]. */
    private fun toggleFpsAndPress(button: String) {
        EditorFixture.focusMainWindow()
        EditorFixture.commandLater("CMD_UI_DIALOG")
        val dialog = EditorFixture.awaitDialog()
        onUi {
            all(dialog).filterIsInstance<JCheckBox>().first().doClick()
            all(dialog).filterIsInstance<AbstractButton>().single { it.text == button }.doClick()
        }
        onUi { }
    }

    @Test
    fun cancelPutsTheDisplayBackAndOkKeepsIt() {
        appCtrl
        val before = AppSetting.gui.isFPSDisplay
        try {
            toggleFpsAndPress("Cancel")
            assertEquals(before, AppSetting.gui.isFPSDisplay)
            toggleFpsAndPress("OK")
            assertEquals(!before, AppSetting.gui.isFPSDisplay)
        } finally {
            AppSetting.gui.isFPSDisplay = before
        }
    }
}
