package com.telvifen.cubism.appCtrlImpl.ui.dialog

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.press
import com.telvifen.cubism.setting.AppSetting
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JCheckBox

/** The UI dialog (display settings): a change shows at once, cancel puts it back, OK keeps it. */
class UiDialogTest {

    /** Ticks the frame rate display and presses [button]. */
    private fun toggleFpsAndPress(button: String) {
        // The dialog opens over the main window, so the main window takes focus first.
        EditorFixture.focusMainWindow()
        val dialog = EditorFixture.clickItemForDialog("CMD_UI_DIALOG")
        onUi {
            // The dialog's first check box is the frame rate display.
            find<JCheckBox>(dialog).first().doClick()
            press(dialog, button)
        }
        // The empty block lets events queued by the press run before the setting is read.
        onUi { }
    }

    @Test
    fun cancelPutsTheDisplayBackAndOkKeepsIt() {
        // Touching appCtrl starts the editor before the setting is read.
        appCtrl
        val before = AppSetting.gui.isFPSDisplay
        try {
            toggleFpsAndPress("Cancel")
            assertEquals(before, AppSetting.gui.isFPSDisplay)
            toggleFpsAndPress("OK")
            assertEquals(!before, AppSetting.gui.isFPSDisplay)
        } finally {
            // The setting is shared with later tests, so it is put back.
            AppSetting.gui.isFPSDisplay = before
        }
    }
}
